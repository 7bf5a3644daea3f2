/*
 * Lets the user pick one of ten geographic coordinate formats, numbered 0 to 9, by tapping rows.
 * Each row shows a sample position in that format, with the format's name beneath. The chosen
 * index is written straight into the shared SGSettings.geo field on each tap, and a check image
 * marks the row that matches it. The value held on entry is kept in prevGeoCoord so cancelClick
 * can put it back. Done and back both go through onBackPressed, which calls SGSettings.save before
 * closing, and every exit plays the same right-out transition.
 */
package com.zaldelio.spyglass;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class ActivityGeoCoord extends ActivityBase {

    // Sample location used to preview each coordinate format
    public static final double X_BB_LAT = 51.4994d;
    public static final double X_BB_LON = -0.122759d;

    /**
     * Snapshot of SGSettings.geo taken in onCreate; because rowClick edits the shared setting
     * live, this is the only copy cancelClick can restore from.
     */
    int prevGeoCoord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is wrapped in a font tag and parsed as HTML so it shows in light grey; the
        // fromHtml overload that takes a flag exists only from API level N, hence the branch.
        final String item_title = getString(R.string.geographic_coordinates);
        final String htmlString = "<font color=\"#cccccc\">" + item_title + "</font>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setTitle(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            setTitle( Html.fromHtml(htmlString) );
        }
        setContentView(R.layout.activity_geo_coord);
        // Slides this screen in from the left while the previous one stays still; the exits use
        // the matching right-out animation.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);
        prevGeoCoord = SGSettings.geo;
        // One check shows when geo is between 0 and 9; any other stored value leaves all ten
        // hidden.
        findViewById(R.id.img_geo_coord_check_0).setVisibility(prevGeoCoord == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_geo_coord_check_1).setVisibility(prevGeoCoord == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_geo_coord_check_2).setVisibility(prevGeoCoord == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_geo_coord_check_3).setVisibility(prevGeoCoord == 3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_geo_coord_check_4).setVisibility(prevGeoCoord == 4 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_geo_coord_check_5).setVisibility(prevGeoCoord == 5 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_geo_coord_check_6).setVisibility(prevGeoCoord == 6 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_geo_coord_check_7).setVisibility(prevGeoCoord == 7 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_geo_coord_check_8).setVisibility(prevGeoCoord == 8 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_geo_coord_check_9).setVisibility(prevGeoCoord == 9 ? View.VISIBLE : View.GONE);
        // The format code is an int cast to char, so the codes are the values 0 to 9, not the
        // digit characters; row 3, for example, gets (char) 3.
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_geo_coord_0), (TextView) findViewById(R.id.lbl_geo_coord_dscr_0), (char) 0);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_geo_coord_1), (TextView) findViewById(R.id.lbl_geo_coord_dscr_1), (char) 1);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_geo_coord_2), (TextView) findViewById(R.id.lbl_geo_coord_dscr_2), (char) 2);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_geo_coord_3), (TextView) findViewById(R.id.lbl_geo_coord_dscr_3), (char) 3);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_geo_coord_4), (TextView) findViewById(R.id.lbl_geo_coord_dscr_4), (char) 4);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_geo_coord_5), (TextView) findViewById(R.id.lbl_geo_coord_dscr_5), (char) 5);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_geo_coord_6), (TextView) findViewById(R.id.lbl_geo_coord_dscr_6), (char) 6);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_geo_coord_7), (TextView) findViewById(R.id.lbl_geo_coord_dscr_7), (char) 7);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_geo_coord_8), (TextView) findViewById(R.id.lbl_geo_coord_dscr_8), (char) 8);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_geo_coord_9), (TextView) findViewById(R.id.lbl_geo_coord_dscr_9), (char) 9);
    }

    /**
     * Fills a row's label with the sample position formatted by gps.ll_to_geo_format using code f,
     * and its description with the name that gps.geo_format_to_name_string returns for the same
     * code.
     */
    private void updateLblAndDescriptionText(TextView l, TextView ld, char f) {
        l.setText(gps.ll_to_geo_format(X_BB_LAT, X_BB_LON, f));
        ld.setText(gps.geo_format_to_name_string(f));
    }

    public void rowClick(View view) {
        // All checks are cleared first, so at most one stays visible after the switch; a view with
        // an unlisted id leaves none checked and the setting unchanged.
        findViewById(R.id.img_geo_coord_check_0).setVisibility(View.GONE);
        findViewById(R.id.img_geo_coord_check_1).setVisibility(View.GONE);
        findViewById(R.id.img_geo_coord_check_2).setVisibility(View.GONE);
        findViewById(R.id.img_geo_coord_check_3).setVisibility(View.GONE);
        findViewById(R.id.img_geo_coord_check_4).setVisibility(View.GONE);
        findViewById(R.id.img_geo_coord_check_5).setVisibility(View.GONE);
        findViewById(R.id.img_geo_coord_check_6).setVisibility(View.GONE);
        findViewById(R.id.img_geo_coord_check_7).setVisibility(View.GONE);
        findViewById(R.id.img_geo_coord_check_8).setVisibility(View.GONE);
        findViewById(R.id.img_geo_coord_check_9).setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.row_geo_coord_0:
                findViewById(R.id.img_geo_coord_check_0).setVisibility(View.VISIBLE);
                // Written to the shared setting at once, before any save, so code that reads
                // SGSettings.geo sees the new format while this screen is still open.
                SGSettings.geo = 0;
                break;
            case R.id.row_geo_coord_1:
                findViewById(R.id.img_geo_coord_check_1).setVisibility(View.VISIBLE);
                SGSettings.geo = 1;
                break;
            case R.id.row_geo_coord_2:
                findViewById(R.id.img_geo_coord_check_2).setVisibility(View.VISIBLE);
                SGSettings.geo = 2;
                break;
            case R.id.row_geo_coord_3:
                findViewById(R.id.img_geo_coord_check_3).setVisibility(View.VISIBLE);
                SGSettings.geo = 3;
                break;
            case R.id.row_geo_coord_4:
                findViewById(R.id.img_geo_coord_check_4).setVisibility(View.VISIBLE);
                SGSettings.geo = 4;
                break;
            case R.id.row_geo_coord_5:
                findViewById(R.id.img_geo_coord_check_5).setVisibility(View.VISIBLE);
                SGSettings.geo = 5;
                break;
            case R.id.row_geo_coord_6:
                findViewById(R.id.img_geo_coord_check_6).setVisibility(View.VISIBLE);
                SGSettings.geo = 6;
                break;
            case R.id.row_geo_coord_7:
                findViewById(R.id.img_geo_coord_check_7).setVisibility(View.VISIBLE);
                SGSettings.geo = 7;
                break;
            case R.id.row_geo_coord_8:
                findViewById(R.id.img_geo_coord_check_8).setVisibility(View.VISIBLE);
                SGSettings.geo = 8;
                break;
            case R.id.row_geo_coord_9:
                findViewById(R.id.img_geo_coord_check_9).setVisibility(View.VISIBLE);
                SGSettings.geo = 9;
                break;
            default:
                break;
        }
    }

    public void cancelClick(View view) {
        // Puts back the value held on entry and finishes without calling SGSettings.save, undoing
        // the tap-by-tap edits to the shared field.
        SGSettings.geo = prevGeoCoord;
        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    public void doneClick(View view) {
        // Done goes through onBackPressed, so both exits share the save and the animation.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Save runs before super.onBackPressed, so SGSettings.save sees the chosen value before
        // the activity finishes.
        SGSettings.save(this);
        super.onBackPressed();
        // Called after the activity has been told to finish, so this right-out animation replaces
        // the default exit transition.
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
