/*
 * Shows a menu that slides in from below and hides the converter and calibration rows at creation.
 * A tapped row is logged, may start another screen, and then closes this menu through
 * onBackPressed. Because that call sits after the switch, every row, including cancel and any
 * unmatched id, dismisses the menu.
 */
package com.zaldelio.spyglass;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class ActivityInfo extends ActivityBase {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigation bar colour comes from SGSettings.colorNavigationBar and is applied before
        // the layout is inflated.
        getWindow().setNavigationBarColor(SGSettings.colorNavigationBar());
        setContentView(R.layout.activity_info);
        overridePendingTransition(R.anim.trans_down_in, R.anim.trans_none);
        // Each row and its delimiter are set to GONE, so they take no space and cannot be tapped.
        findViewById(R.id.row_converter).setVisibility( View.GONE );
        findViewById(R.id.row_converter_delimiter).setVisibility( View.GONE );
        findViewById(R.id.row_calibration).setVisibility( View.GONE );
        findViewById(R.id.row_calibration_delimiter).setVisibility( View.GONE );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Down-out animation mirrors the down-in played on entry.
        overridePendingTransition(R.anim.trans_none, R.anim.trans_down_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void rowClick(View view) {
        switch (view.getId()) {
            case R.id.row_help:
                SGLog.d( "ActivitySettings row_help pressed" );
                // Hands the help page address to the system as an ACTION_VIEW intent, letting
                // another app display it.
                String url = "http://app.example/videos.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.row_calibration:
                SGLog.d( "ActivitySettings row_calibration pressed" );
                break;
            case R.id.row_location:
                SGLog.d( "ActivitySettings row_location pressed" );
                Intent intent = new Intent(this, ActivitySetCoordinate.class);
                Bundle b = new Bundle();
                // Puts the int 0 under the key "type" in the extras for ActivitySetCoordinate to
                // read.
                b.putInt("type", 0);
                intent.putExtras(b);
                startActivity(intent);
                break;
            case R.id.row_converter:
                SGLog.d( "ActivitySettings row_converter pressed" );
                break;
            case R.id.row_settings:
                SGLog.d( "ActivitySettings row_settings pressed" );
                Intent intent1 = new Intent(this, ActivitySettings.class);
                startActivity(intent1);
                break;
            case R.id.row_cancel:
                SGLog.d( "ActivitySettings row_cancel pressed" );
                break;
            default:
                break;
        }
        // Runs after every case, so the menu closes right after any target screen is launched and
        // plays its down-out animation.
        onBackPressed();
    }

}
