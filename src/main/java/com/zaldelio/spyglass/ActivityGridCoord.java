/*
 * Lets the user pick one of seven grid coordinate formats, numbered 0 to 6, each previewed on a
 * fixed sample position together with its name. Every tap writes the index straight into the
 * shared SGSettings.grid and moves the single check image to that row. The value on entry is held
 * in prevGridCoord so cancelClick can restore it. Done and back run through onBackPressed, which
 * calls SGSettings.save first.
 */
package com.zaldelio.spyglass;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class ActivityGridCoord extends ActivityBase {

    // Sample location used to preview each grid format
    public static final double X_BB_LAT = 51.4994d;
    public static final double X_BB_LON = -0.122759d;

    /**
     * Entry value of SGSettings.grid, kept because rowClick changes the shared field at once.
     */
    int prevGridCoord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String item_title = getString(R.string.grid_coordinates);
        final String htmlString = "<font color=\"#cccccc\">" + item_title + "</font>";
        // fromHtml with a mode flag is only available from API level N; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setTitle(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            setTitle( Html.fromHtml(htmlString) );
        }
        setContentView(R.layout.activity_grid_coord);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);
        prevGridCoord = SGSettings.grid;
        // Only the row equal to the stored grid shows its check; a value outside 0 to 6 shows
        // none.
        findViewById(R.id.img_grid_coord_check_0).setVisibility(prevGridCoord == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_grid_coord_check_1).setVisibility(prevGridCoord == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_grid_coord_check_2).setVisibility(prevGridCoord == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_grid_coord_check_3).setVisibility(prevGridCoord == 3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_grid_coord_check_4).setVisibility(prevGridCoord == 4 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_grid_coord_check_5).setVisibility(prevGridCoord == 5 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_grid_coord_check_6).setVisibility(prevGridCoord == 6 ? View.VISIBLE : View.GONE);
        // Codes go in as (char) 0 to (char) 6, raw values rather than the characters '0' to '6'.
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_grid_coord_0), (TextView) findViewById(R.id.lbl_grid_coord_dscr_0), (char) 0);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_grid_coord_1), (TextView) findViewById(R.id.lbl_grid_coord_dscr_1), (char) 1);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_grid_coord_2), (TextView) findViewById(R.id.lbl_grid_coord_dscr_2), (char) 2);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_grid_coord_3), (TextView) findViewById(R.id.lbl_grid_coord_dscr_3), (char) 3);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_grid_coord_4), (TextView) findViewById(R.id.lbl_grid_coord_dscr_4), (char) 4);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_grid_coord_5), (TextView) findViewById(R.id.lbl_grid_coord_dscr_5), (char) 5);
        updateLblAndDescriptionText((TextView) findViewById(R.id.lbl_grid_coord_6), (TextView) findViewById(R.id.lbl_grid_coord_dscr_6), (char) 6);
    }

    /**
     * Label text comes from gps.ll_to_grid_format on the sample point with code f; the description
     * comes from gps.grid_format_to_name_string(f).
     */
    private void updateLblAndDescriptionText(TextView l, TextView ld, char f) {
        l.setText(gps.ll_to_grid_format(X_BB_LAT, X_BB_LON, f));
        ld.setText(gps.grid_format_to_name_string(f));
    }

    public void rowClick(View view) {
        // Clearing all seven checks before the switch keeps at most one visible; an unmatched id
        // leaves none checked and the setting untouched.
        findViewById(R.id.img_grid_coord_check_0).setVisibility(View.GONE);
        findViewById(R.id.img_grid_coord_check_1).setVisibility(View.GONE);
        findViewById(R.id.img_grid_coord_check_2).setVisibility(View.GONE);
        findViewById(R.id.img_grid_coord_check_3).setVisibility(View.GONE);
        findViewById(R.id.img_grid_coord_check_4).setVisibility(View.GONE);
        findViewById(R.id.img_grid_coord_check_5).setVisibility(View.GONE);
        findViewById(R.id.img_grid_coord_check_6).setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.row_grid_coord_0:
                findViewById(R.id.img_grid_coord_check_0).setVisibility(View.VISIBLE);
                // Changed immediately rather than on done, so cancel must undo it.
                SGSettings.grid = 0;
                break;
            case R.id.row_grid_coord_1:
                findViewById(R.id.img_grid_coord_check_1).setVisibility(View.VISIBLE);
                SGSettings.grid = 1;
                break;
            case R.id.row_grid_coord_2:
                findViewById(R.id.img_grid_coord_check_2).setVisibility(View.VISIBLE);
                SGSettings.grid = 2;
                break;
            case R.id.row_grid_coord_3:
                findViewById(R.id.img_grid_coord_check_3).setVisibility(View.VISIBLE);
                SGSettings.grid = 3;
                break;
            case R.id.row_grid_coord_4:
                findViewById(R.id.img_grid_coord_check_4).setVisibility(View.VISIBLE);
                SGSettings.grid = 4;
                break;
            case R.id.row_grid_coord_5:
                findViewById(R.id.img_grid_coord_check_5).setVisibility(View.VISIBLE);
                SGSettings.grid = 5;
                break;
            case R.id.row_grid_coord_6:
                findViewById(R.id.img_grid_coord_check_6).setVisibility(View.VISIBLE);
                SGSettings.grid = 6;
                break;
            default:
                break;
        }
    }

    public void cancelClick(View view) {
        // Restores the entry value and leaves without SGSettings.save, dropping the edits made by
        // the taps.
        SGSettings.grid = prevGridCoord;
        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    public void doneClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Saving happens before super.onBackPressed, so the new grid value is passed to
        // SGSettings.save before the activity finishes.
        SGSettings.save(this);
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
