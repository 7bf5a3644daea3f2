/*
 * Lets the user pick a map style from a list that depends on the current map source. Source 0
 * offers four types, 0 to 3. Any other source offers three: the row for type 2 is removed and the
 * last row stands for type 2. Each tap goes through updateMapType into SGSettings.setMapType. The
 * type held on entry is kept so cancel can restore it, while done or back call SGSettings.save.
 */
package com.zaldelio.spyglass;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ActivityMapType extends ActivityBase {

    /**
     * Entry value from SGSettings.mapType(), in the source-dependent range: 0 to 3 for source 0, 0
     * to 2 otherwise.
     */
    int prevMapType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String item_title = getString(R.string.map_type);
        final String htmlString = "<font color=\"#cccccc\">" + item_title + "</font>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setTitle(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            setTitle( Html.fromHtml(htmlString) );
        }
        setContentView(R.layout.activity_map_type);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);
        prevMapType = SGSettings.mapType();
        findViewById(R.id.img_map_type_check_0).setVisibility(prevMapType == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_map_type_check_1).setVisibility(prevMapType == 1 ? View.VISIBLE : View.GONE);
        // With source 0 all four rows keep their own labels and checks; a stored type 3, for
        // example, shows check 3.
        if (SGSettings.mapSource == 0) {
            findViewById(R.id.img_map_type_check_2).setVisibility(prevMapType == 2 ? View.VISIBLE : View.GONE);
            findViewById(R.id.img_map_type_check_3).setVisibility(prevMapType == 3 ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.lbl_map_type_0)).setText(getString(R.string.standard));
            ((TextView) findViewById(R.id.lbl_map_type_1)).setText(getString(R.string.satellite));
            ((TextView) findViewById(R.id.lbl_map_type_2)).setText(getString(R.string.hybrid));
            ((TextView) findViewById(R.id.lbl_map_type_3)).setText(getString(R.string.terrain));
        } else {
            // Other sources have three types; the last row stands for type 2
            findViewById(R.id.img_map_type_check_3).setVisibility(prevMapType == 2 ? View.VISIBLE : View.GONE);
            // The row and its companion _s view are removed from their parents rather than hidden;
            // rowClick touches check 2 only under the same mapSource == 0 test.
            View row = findViewById(R.id.row_map_type_2);
            ((ViewGroup) row.getParent()).removeView(row);
            View rowS = findViewById(R.id.row_map_type_2_s);
            ((ViewGroup) rowS.getParent()).removeView(rowS);
            ((TextView) findViewById(R.id.lbl_map_type_0)).setText(getString(R.string.original));
            ((TextView) findViewById(R.id.lbl_map_type_1)).setText(getString(R.string.night_mode));
            ((TextView) findViewById(R.id.lbl_map_type_3)).setText(getString(R.string.black_white));
        }
    }

    /**
     * Single place where a type is written, used both by taps and by cancel to restore the entry
     * value.
     */
    private void updateMapType(int index) {
        SGSettings.setMapType(index);
    }

    public void rowClick(View view) {
        findViewById(R.id.img_map_type_check_0).setVisibility(View.GONE);
        findViewById(R.id.img_map_type_check_1).setVisibility(View.GONE);
        // Same source test as the removal branch in onCreate, so check 2 is reset only when its
        // row was kept.
        if (SGSettings.mapSource == 0) {
            findViewById(R.id.img_map_type_check_2).setVisibility(View.GONE);
        }
        findViewById(R.id.img_map_type_check_3).setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.row_map_type_0:
                findViewById(R.id.img_map_type_check_0).setVisibility(View.VISIBLE);
                updateMapType(0);
                break;
            case R.id.row_map_type_1:
                findViewById(R.id.img_map_type_check_1).setVisibility(View.VISIBLE);
                updateMapType(1);
                break;
            case R.id.row_map_type_2:
                findViewById(R.id.img_map_type_check_2).setVisibility(View.VISIBLE);
                updateMapType(2);
                break;
            // The last row means type 3 for source 0 but type 2 otherwise; with source 1, tapping
            // it stores 2, which matches the check chosen in onCreate.
            case R.id.row_map_type_3:
                findViewById(R.id.img_map_type_check_3).setVisibility(View.VISIBLE);
                if (SGSettings.mapSource == 0) {
                    updateMapType(3);
                } else {
                    updateMapType(2);
                }
                break;
            default:
                break;
        }
    }

    public void cancelClick(View view) {
        // Writes the entry type back through the setter and finishes without SGSettings.save.
        updateMapType(prevMapType);
        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    public void doneClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Save runs before the activity finishes, so it sees the type picked last.
        SGSettings.save(this);
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
