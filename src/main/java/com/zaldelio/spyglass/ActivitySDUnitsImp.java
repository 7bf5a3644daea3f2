/*
 * Lets the user pick one of thirteen short-distance unit formats, stored in SGSettings.smaller_us,
 * by tapping rows that show a checkmark beside the current choice. onCreate records the setting as
 * it was on entry, marks the matching row and fills each row's name and sample text through the
 * gps helper. Each row tap changes the shared setting at once without saving it. Cancel puts back
 * the recorded value and closes without saving, while Done and the system back button both go
 * through onBackPressed, which saves the settings before closing.
 */
package com.zaldelio.spyglass;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class ActivitySDUnitsImp extends ActivityBase {

    /**
     * The SGSettings.smaller_us value from when the screen opened, kept so cancelClick can undo
     * any taps made since.
     */
    char prevSmaller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title text is wrapped in a font tag so it shows in a light grey once parsed as HTML.
        final String htmlString = "<font color=\"#cccccc\">" + getString(R.string.short_distance_units) + "</font>";

        // The two-argument fromHtml exists only from API 24 (N), so older devices fall back to the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setTitle(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
        } else {

            //noinspection deprecation
            setTitle(Html.fromHtml(htmlString));
        }

        setContentView(R.layout.activity_sdunits_imp);
        // Slides this screen in from the left while the screen underneath stays still.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);

        // Snapshot taken before any row can be tapped, so it holds the setting as the user found
        // it.
        prevSmaller = SGSettings.smaller_us;

        // Exactly one checkmark is shown for a stored value in 0..12; a value outside that range
        // leaves all thirteen hidden.
        findViewById(R.id.img_sdi_check_0).setVisibility((prevSmaller == 0) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_1).setVisibility((prevSmaller == 1) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_2).setVisibility((prevSmaller == 2) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_3).setVisibility((prevSmaller == 3) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_4).setVisibility((prevSmaller == 4) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_5).setVisibility((prevSmaller == 5) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_6).setVisibility((prevSmaller == 6) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_7).setVisibility((prevSmaller == 7) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_8).setVisibility((prevSmaller == 8) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_9).setVisibility((prevSmaller == 9) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_10).setVisibility((prevSmaller == 10) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_11).setVisibility((prevSmaller == 11) ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_sdi_check_12).setVisibility((prevSmaller == 12) ? View.VISIBLE : View.GONE);

        // Row n's label and description are filled with format index n, so each row's position
        // matches the value rowClick stores for it.
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_0), (TextView) findViewById(R.id.lbl_sdi_dscr_0), (char) 0);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_1), (TextView) findViewById(R.id.lbl_sdi_dscr_1), (char) 1);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_2), (TextView) findViewById(R.id.lbl_sdi_dscr_2), (char) 2);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_3), (TextView) findViewById(R.id.lbl_sdi_dscr_3), (char) 3);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_4), (TextView) findViewById(R.id.lbl_sdi_dscr_4), (char) 4);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_5), (TextView) findViewById(R.id.lbl_sdi_dscr_5), (char) 5);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_6), (TextView) findViewById(R.id.lbl_sdi_dscr_6), (char) 6);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_7), (TextView) findViewById(R.id.lbl_sdi_dscr_7), (char) 7);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_8), (TextView) findViewById(R.id.lbl_sdi_dscr_8), (char) 8);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_9), (TextView) findViewById(R.id.lbl_sdi_dscr_9), (char) 9);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_10), (TextView) findViewById(R.id.lbl_sdi_dscr_10), (char) 10);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_11), (TextView) findViewById(R.id.lbl_sdi_dscr_11), (char) 11);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_sdi_12), (TextView) findViewById(R.id.lbl_sdi_dscr_12), (char) 12);

    }

    /**
     * Sets a row's name from the format index and builds its sample text by turning a fixed value
     * into a distance and formatting it back in that same format.
     */
    private void updateLblAndDescriptionText(TextView textView, TextView textViewDescription, char format) {
        // The first argument to the gps calls is always 0 on this screen, where the companion
        // screen passes 1; the second is the row's format index.
        textView.setText(gps.distance_format_to_name_string((char) 0, format));
        // sample value shown as an example of the format
        double d = gps.units_to_distance(3.33333D, (char) 0, format);
        // Shows the converted sample value in the row's own format, so each row shows the same
        // sample written its own way.
        textViewDescription.setText(gps.distance_to_units_string(d, (char) 0, format));
    }

    /**
     * Click handler for all thirteen rows; it clears every checkmark first so only the tapped row
     * ends up marked.
     */
    public void rowClick(View v) {
        findViewById(R.id.img_sdi_check_0).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_1).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_2).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_3).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_4).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_5).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_6).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_7).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_8).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_9).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_10).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_11).setVisibility(View.GONE);
        findViewById(R.id.img_sdi_check_12).setVisibility(View.GONE);

        // A view whose id matches no row leaves all checkmarks hidden and the setting unchanged.
        switch (v.getId()) {
            case R.id.row_sdi_units_0:
                findViewById(R.id.img_sdi_check_0).setVisibility(View.VISIBLE);
                // The shared setting changes at once but is not saved here; saving waits for
                // onBackPressed, and cancelClick can still restore it.
                SGSettings.smaller_us = 0;
                break;
            case R.id.row_sdi_units_1:
                findViewById(R.id.img_sdi_check_1).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 1;
                break;
            case R.id.row_sdi_units_2:
                findViewById(R.id.img_sdi_check_2).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 2;
                break;
            case R.id.row_sdi_units_3:
                findViewById(R.id.img_sdi_check_3).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 3;
                break;
            case R.id.row_sdi_units_4:
                findViewById(R.id.img_sdi_check_4).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 4;
                break;
            case R.id.row_sdi_units_5:
                findViewById(R.id.img_sdi_check_5).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 5;
                break;
            case R.id.row_sdi_units_6:
                findViewById(R.id.img_sdi_check_6).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 6;
                break;
            case R.id.row_sdi_units_7:
                findViewById(R.id.img_sdi_check_7).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 7;
                break;
            case R.id.row_sdi_units_8:
                findViewById(R.id.img_sdi_check_8).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 8;
                break;
            case R.id.row_sdi_units_9:
                findViewById(R.id.img_sdi_check_9).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 9;
                break;
            case R.id.row_sdi_units_10:
                findViewById(R.id.img_sdi_check_10).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 10;
                break;
            case R.id.row_sdi_units_11:
                findViewById(R.id.img_sdi_check_11).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 11;
                break;
            case R.id.row_sdi_units_12:
                findViewById(R.id.img_sdi_check_12).setVisibility(View.VISIBLE);
                SGSettings.smaller_us = 12;
                break;
        }
    }

    /**
     * Discards the choice by restoring the snapshot and closing without calling SGSettings.save.
     */
    public void cancelClick(View v) {
        SGSettings.smaller_us = prevSmaller;
        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    /**
     * Done shares the back path so that saving happens in one place.
     */
    public void doneClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Saving comes before super.onBackPressed so the choice is written whether the user taps
        // Done or the system back button.
        SGSettings.save(this);
        super.onBackPressed();
        // Plays the exit slide to the right, matching the slide-in from onCreate.
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
