/*
 * Lets the user pick one of five map sources, numbered 0 to 4. Each tap writes the index straight
 * into the shared SGSettings.mapSource and moves the single check image to that row. The entry
 * value is kept in prevMapSource so cancelClick can restore it; done and back call SGSettings.save
 * and close. ActivityMapType reads the same field to decide which map types it offers.
 */
package com.zaldelio.spyglass;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

public class ActivityMaps extends ActivityBase {

    /**
     * Snapshot of SGSettings.mapSource taken in onCreate, needed because rowClick overwrites the
     * shared field on every tap.
     */
    int prevMapSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String item_title = getString(R.string.maps);
        final String htmlString = "<font color=\"#cccccc\">" + item_title + "</font>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setTitle(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            setTitle( Html.fromHtml(htmlString) );
        }
        setContentView(R.layout.activity_maps);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);
        prevMapSource = SGSettings.mapSource;
        // Only the row equal to the stored source is checked; a value outside 0 to 4 leaves every
        // check hidden.
        findViewById(R.id.img_maps_check_0).setVisibility(prevMapSource == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_maps_check_1).setVisibility(prevMapSource == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_maps_check_2).setVisibility(prevMapSource == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_maps_check_3).setVisibility(prevMapSource == 3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_maps_check_4).setVisibility(prevMapSource == 4 ? View.VISIBLE : View.GONE);
    }


    public void rowClick(View view) {
        // All five checks are cleared first so that at most one stays visible; an unmatched id
        // leaves none shown and mapSource unchanged.
        findViewById(R.id.img_maps_check_0).setVisibility(View.GONE);
        findViewById(R.id.img_maps_check_1).setVisibility(View.GONE);
        findViewById(R.id.img_maps_check_2).setVisibility(View.GONE);
        findViewById(R.id.img_maps_check_3).setVisibility(View.GONE);
        findViewById(R.id.img_maps_check_4).setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.row_maps_0:
                findViewById(R.id.img_maps_check_0).setVisibility(View.VISIBLE);
                // Set at once, before any save, so the source is already changed while this screen
                // is open.
                SGSettings.mapSource = 0;
                break;
            case R.id.row_maps_1:
                findViewById(R.id.img_maps_check_1).setVisibility(View.VISIBLE);
                SGSettings.mapSource = 1;
                break;
            case R.id.row_maps_2:
                findViewById(R.id.img_maps_check_2).setVisibility(View.VISIBLE);
                SGSettings.mapSource = 2;
                break;
            case R.id.row_maps_3:
                findViewById(R.id.img_maps_check_3).setVisibility(View.VISIBLE);
                SGSettings.mapSource = 3;
                break;
            case R.id.row_maps_4:
                findViewById(R.id.img_maps_check_4).setVisibility(View.VISIBLE);
                SGSettings.mapSource = 4;
                break;
            default:
                break;
        }
    }

    public void cancelClick(View view) {
        // Restores the entry source and finishes without SGSettings.save, undoing the live edits.
        SGSettings.mapSource = prevMapSource;
        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    public void doneClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // SGSettings.save runs before super.onBackPressed, so the chosen source is saved before
        // the screen closes.
        SGSettings.save(this);
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
