/*
 * Lets the user pick one of eight vertical speed units, marking the current choice with a
 * checkmark and showing a sample speed converted into each unit. rowClick writes the tapped index
 * straight into the shared SGSettings.vsUnits, so the choice takes effect before the screen
 * closes. prevVSUnits keeps the value held on entry so that cancelClick can put it back. Done and
 * the system back key both go through onBackPressed, which applies and saves the setting; only
 * cancelClick leaves without saving.
 */
package com.zaldelio.spyglass;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class ActivityVSUnits extends ActivityBase {

    /**
     * Unit index held when the screen first opened. It is carried across recreation by
     * onSaveInstanceState, so cancel reverts to that value and not to one picked before a
     * rotation.
     */
    int prevVSUnits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is drawn in light grey through an HTML font tag. API 24 and later take the
        // flags argument, and earlier versions only have the one-argument form.
        String htmlString =
                "<font color=\"#cccccc\">" + getString(R.string.vertical_speed_units) + "</font>";
        if (Build.VERSION.SDK_INT >= 24) {
            setTitle(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            setTitle(Html.fromHtml(htmlString));
        }

        setContentView(R.layout.activity_vsunits);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);

        prevVSUnits = SGSettings.vsUnits;
        // Checkmarks follow the live SGSettings.vsUnits. A value outside 0 to 7 leaves all eight
        // hidden.
        findViewById(R.id.img_vs_check_0).setVisibility(prevVSUnits == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_vs_check_1).setVisibility(prevVSUnits == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_vs_check_2).setVisibility(prevVSUnits == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_vs_check_3).setVisibility(prevVSUnits == 3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_vs_check_4).setVisibility(prevVSUnits == 4 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_vs_check_5).setVisibility(prevVSUnits == 5 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_vs_check_6).setVisibility(prevVSUnits == 6 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_vs_check_7).setVisibility(prevVSUnits == 7 ? View.VISIBLE : View.GONE);
        // This is read after the checkmarks are set, so after recreation they show the possibly
        // changed live setting while prevVSUnits goes back to the value saved from the first
        // entry.
        if (savedInstanceState != null) {
            prevVSUnits = savedInstanceState.getInt("prevVSUnits", prevVSUnits);
        }

        // sample vertical speed in m/s, shown converted to each unit
        float vspeed = 1.5433333f;

        // Even-numbered labels carry a unit suffix and odd ones show the bare number. With
        // 1.5433333 m/s, knots are 1.5433333 / 1852 * 3600 = 3.0, feet per second are 1.5433333 /
        // 0.3048 = 5.1, feet per minute are 5.063 * 60 = 303.8, and metres per second are 1.5. The
        // default locale may make the decimal separator a comma.
        Locale dl = Locale.getDefault();
        ((TextView) findViewById(R.id.lbl_vs_dscr_0)).setText(String.format(dl, "%.1f kts", Math.abs((vspeed / 1852.0 * 3600.0))));
        ((TextView) findViewById(R.id.lbl_vs_dscr_1)).setText(String.format(dl, "%.1f", Math.abs((vspeed / 1852.0 * 3600.0))));

        ((TextView) findViewById(R.id.lbl_vs_dscr_2)).setText(String.format(dl, "%.1f fps", Math.abs((vspeed / 0.3048))));
        ((TextView) findViewById(R.id.lbl_vs_dscr_3)).setText(String.format(dl, "%.1f", Math.abs((vspeed / 0.3048))));

        ((TextView) findViewById(R.id.lbl_vs_dscr_4)).setText(String.format(dl, "%.1f fpm", Math.abs((vspeed / 0.3048 * 60.0))));
        ((TextView) findViewById(R.id.lbl_vs_dscr_5)).setText(String.format(dl, "%.1f", Math.abs((vspeed / 0.3048 * 60.0))));

        ((TextView) findViewById(R.id.lbl_vs_dscr_6)).setText(String.format(dl, "%.1f m/s", Math.abs((vspeed))));
        ((TextView) findViewById(R.id.lbl_vs_dscr_7)).setText(String.format(dl, "%.1f", Math.abs((vspeed))));
    }

    /**
     * Clears every checkmark before showing the tapped row's, so exactly one stays visible, and
     * the row index becomes vsUnits directly. A view whose id matches no row leaves all checkmarks
     * hidden and vsUnits unchanged.
     */
    public void rowClick(View view) {
        findViewById(R.id.img_vs_check_0).setVisibility(View.GONE);
        findViewById(R.id.img_vs_check_1).setVisibility(View.GONE);
        findViewById(R.id.img_vs_check_2).setVisibility(View.GONE);
        findViewById(R.id.img_vs_check_3).setVisibility(View.GONE);
        findViewById(R.id.img_vs_check_4).setVisibility(View.GONE);
        findViewById(R.id.img_vs_check_5).setVisibility(View.GONE);
        findViewById(R.id.img_vs_check_6).setVisibility(View.GONE);
        findViewById(R.id.img_vs_check_7).setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.row_vs_units_0:
                SGLog.d("ActivitySettings row_vs_units_0 pressed");
                findViewById(R.id.img_vs_check_0).setVisibility(View.VISIBLE);
                SGSettings.vsUnits = 0;
                break;
            case R.id.row_vs_units_1:
                SGLog.d("ActivitySettings row_vs_units_1 pressed");
                findViewById(R.id.img_vs_check_1).setVisibility(View.VISIBLE);
                SGSettings.vsUnits = 1;
                break;
            case R.id.row_vs_units_2:
                SGLog.d("ActivitySettings row_vs_units_2 pressed");
                findViewById(R.id.img_vs_check_2).setVisibility(View.VISIBLE);
                SGSettings.vsUnits = 2;
                break;
            case R.id.row_vs_units_3:
                SGLog.d("ActivitySettings row_vs_units_3 pressed");
                findViewById(R.id.img_vs_check_3).setVisibility(View.VISIBLE);
                SGSettings.vsUnits = 3;
                break;
            case R.id.row_vs_units_4:
                SGLog.d("ActivitySettings row_vs_units_4 pressed");
                findViewById(R.id.img_vs_check_4).setVisibility(View.VISIBLE);
                SGSettings.vsUnits = 4;
                break;
            case R.id.row_vs_units_5:
                SGLog.d("ActivitySettings row_vs_units_5 pressed");
                findViewById(R.id.img_vs_check_5).setVisibility(View.VISIBLE);
                SGSettings.vsUnits = 5;
                break;
            case R.id.row_vs_units_6:
                SGLog.d("ActivitySettings row_vs_units_6 pressed");
                findViewById(R.id.img_vs_check_6).setVisibility(View.VISIBLE);
                SGSettings.vsUnits = 6;
                break;
            case R.id.row_vs_units_7:
                SGLog.d("ActivitySettings row_vs_units_7 pressed");
                findViewById(R.id.img_vs_check_7).setVisibility(View.VISIBLE);
                SGSettings.vsUnits = 7;
                break;
        }
    }

    /**
     * Restores the entry value and finishes without calling vsUnitsOverride or SGSettings.save.
     */
    public void cancelClick(View view) {
        SGLog.d("ActivitySettings doneClick");
        SGSettings.vsUnits = prevVSUnits;
        finish();
        // Runs after finish so the closing screen slides out to the right instead of using the
        // default transition.
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    /**
     * Routes through onBackPressed so that done and the back key share one commit path.
     */
    public void doneClick(View view) {
        SGLog.d("ActivitySettings doneClick");
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Both calls run before super.onBackPressed finishes the activity, so a plain back press
        // also applies and saves the choice.
        SGSettings.vsUnitsOverride(this);
        SGSettings.save(this);
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("prevVSUnits", prevVSUnits);
    }

}
