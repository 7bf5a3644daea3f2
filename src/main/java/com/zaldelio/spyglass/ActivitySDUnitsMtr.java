/*
 * Lets the user pick one of four short-distance unit formats, stored in SGSettings.smaller, by
 * tapping rows that show a checkmark beside the current choice. onCreate records the setting as it
 * was on entry, marks the matching row and fills each row's name and sample text through the gps
 * helper, always passing 1 as the first argument. A row tap changes the shared setting without
 * saving it. Cancel restores the recorded value and closes, while Done and system back save
 * through onBackPressed.
 */
package com.zaldelio.spyglass;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class ActivitySDUnitsMtr extends ActivityBase {

    /**
     * The SGSettings.smaller value from when the screen opened, used by cancelClick to undo taps.
     */
    char prevSmaller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String htmlString = "<font color=\"#cccccc\">" + getString(R.string.short_distance_units) + "</font>";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setTitle(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
        } else {

            //noinspection deprecation
            setTitle(Html.fromHtml(htmlString));
        }

        setContentView(R.layout.activity_sdunits_mtr);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);

        // Taken before any tap, so it holds the value the user started with.
        prevSmaller = SGSettings.smaller;

        // A stored value outside 0..3 leaves every checkmark hidden.
        findViewById(R.id.img_sdm_check_0).setVisibility((prevSmaller == 0) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdm_check_1).setVisibility((prevSmaller == 1) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdm_check_2).setVisibility((prevSmaller == 2) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdm_check_3).setVisibility((prevSmaller == 3) ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.lbl_sdm_0)).setText(gps.distance_format_to_name_string((char) 1, (char) 0));
        ((TextView) findViewById(R.id.lbl_sdm_1)).setText(gps.distance_format_to_name_string((char) 1, (char) 1));
        ((TextView) findViewById(R.id.lbl_sdm_2)).setText(gps.distance_format_to_name_string((char) 1, (char) 2));
        ((TextView) findViewById(R.id.lbl_sdm_3)).setText(gps.distance_format_to_name_string((char) 1, (char) 3));

        updateDescriptionText((TextView) findViewById(R.id.lbl_sdm_dscr_0), (char) 0);
        updateDescriptionText((TextView) findViewById(R.id.lbl_sdm_dscr_1), (char) 1);
        updateDescriptionText((TextView) findViewById(R.id.lbl_sdm_dscr_2), (char) 2);
        updateDescriptionText((TextView) findViewById(R.id.lbl_sdm_dscr_3), (char) 3);

    }

    /**
     * Formats a fixed sample value in the given format: it converts the sample to a distance, then
     * writes that distance back as text in the same format.
     */
    private void updateDescriptionText(TextView textViewDescription, char format) {
        // sample value shown as an example of the format
        double d = gps.units_to_distance(3.33333D, (char) 1, format);
        textViewDescription.setText(gps.distance_to_units_string(d, (char) 1, format));
    }

    /**
     * Hides all four checkmarks before marking the tapped row, so only one stays visible; an id
     * matching no row leaves none shown and the setting unchanged.
     */
    public void rowClick(View v) {
        findViewById(R.id.img_sdm_check_0).setVisibility(View.GONE);
        findViewById(R.id.img_sdm_check_1).setVisibility(View.GONE);
        findViewById(R.id.img_sdm_check_2).setVisibility(View.GONE);
        findViewById(R.id.img_sdm_check_3).setVisibility(View.GONE);

        switch (v.getId()) {
            case R.id.row_sdm_units_0:
                findViewById(R.id.img_sdm_check_0).setVisibility(View.VISIBLE);
                // Written straight into the shared setting but not saved until onBackPressed runs.
                SGSettings.smaller = 0;
                break;
            case R.id.row_sdm_units_1:
                findViewById(R.id.img_sdm_check_1).setVisibility(View.VISIBLE);
                SGSettings.smaller = 1;
                break;
            case R.id.row_sdm_units_2:
                findViewById(R.id.img_sdm_check_2).setVisibility(View.VISIBLE);
                SGSettings.smaller = 2;
                break;
            case R.id.row_sdm_units_3:
                findViewById(R.id.img_sdm_check_3).setVisibility(View.VISIBLE);
                SGSettings.smaller = 3;
                break;
        }
    }

    /**
     * Restores the snapshot and closes without saving, dropping any taps made on this screen.
     */
    public void cancelClick(View v) {
        SGSettings.smaller = prevSmaller;
        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    public void doneClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Saved before super.onBackPressed so both Done and the system back button keep the new
        // choice.
        SGSettings.save(this);
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
