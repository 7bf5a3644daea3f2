/*
 * Lets the user pan a map to a point and shows that point's coordinates, an optional grid
 * reference, and the distance and azimuth from the user's position. It also starts or stops
 * caching of map tiles for the whole world or for the visible area. onCreate sets up the map, a
 * green marker at the user's position and the controls. The map then reports camera moves through
 * onCameraMove, and tile caching reports progress through onTilesCachingFinished.
 * prepareForDownloading and stopCaching switch the same four controls between the idle state and
 * the downloading state, and pausing, going back or destroying the activity each cancel caching.
 */
package com.zaldelio.spyglass;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.zaldelio.spyglass.SGMap.SGMarkerInfo;
import com.zaldelio.spyglass.SGMap.SGTileProvider;
import com.zaldelio.spyglass.SGMap.SGViewMapForPicker;
import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;
import com.zaldelio.spyglass.contaners.DoubleContaner;

import java.util.Locale;

public class ActivityOfflineMapDownloader
        extends ActivityBase
        implements GoogleMap.OnCameraMoveListener
                    ,SGTileProvider.TilesCachingListener {

    // input type, used to pass data for interactive input functionality
    // coordinate interactive input
    public static final int INPUT_TYPE_COORDINATE = 1;
    // name interactive input
    public static final int INPUT_TYPE_NAME = 2;

    // ======= map view =======
    private SGViewMapForPicker vMap = null;
    /**
     * Label that onCameraMove fills with the map centre's coordinates, then optional grid and
     * distance lines.
     */
    private TextView lblLocCoord = null;
    private CLLocationCoordinate2D src = null;
    /**
     * Last map centre handled by onCameraMove. It is null until the first camera report and is
     * also the prefill for the coordinate input form.
     */
    private CLLocationCoordinate2D dst = null;
    /**
     * True once src holds a real user fix rather than the default-constructed coordinate.
     */
    private boolean srcHasFix = false;

    /**
     * Kept per activity instance: the size warning in onStart shows at most once, while the
     * offline warning shows on every start without a network.
     */
    private boolean showCacheWarning = true;

    // ======= controls =======
    private Button btnWorld = null;
    private Button btnArea = null;
    private Button btnPause = null;
    /**
     * Outer progress track; its current width is the full-progress reference for progressBarValue.
     */
    private View progressBar = null;
    /**
     * Fill bar whose width updateProgressWithValue sets as a fraction of the track width.
     */
    private ImageView progressBarValue = null;

    // ======= lifecycle =======

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SGLog.d("ActivityOfflineMapDownloader onCreate");
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the system bars; the top and bottom padding below keeps the
        // controls clear of them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_offline_map_downloader);

        // The inset is SGDeviceInfo.padding_max() plus 5 dp, e.g. 24 px at density 3 gives 24 + 15
        // = 39 px; the same amount is added to the bottom pane's existing bottom padding.
        int padding_top = (int) (SGDeviceInfo.padding_max() + SGDeviceInfo.density() * 5);
        findViewById(R.id.md_table_layout).setPadding(0, padding_top, 0, 0);
        View bottom_pane = findViewById(R.id.bottom_pane);
        bottom_pane.setPadding(
                bottom_pane.getPaddingLeft(),
                bottom_pane.getPaddingTop(),
                bottom_pane.getPaddingRight(),
                bottom_pane.getPaddingBottom() + padding_top);

        // src is captured once here as a new object, or at the first fix in onCameraMove when none
        // exists yet. Later user fixes do not move it, and it is the origin for every distance
        // and azimuth in onCameraMove.
        srcHasFix = SGAppState.userCoordinate() != null;
        src = (SGAppState.userCoordinate() != null) ? new CLLocationCoordinate2D(SGAppState.userCoordinate()) : new CLLocationCoordinate2D();
        vMap = (SGViewMapForPicker) findViewById(R.id.map_view);
        //add self marker for map
        String you_pos = gps.ll_to_geo_format(src.latitude, src.longitude, (char) SGSettings.geo);
        // The marker label shows src in the geo format chosen in settings.
        SGMarkerInfo you = new SGMarkerInfo(getString(R.string.you), you_pos, src, Color.GREEN);
        vMap.markers.add(you);

        vMap.setLogo((TextView) findViewById(R.id.lbl_logo));
        // moveListener is set before the map is created so camera reports reach onCameraMove. The
        // map view's lifecycle is driven by hand here and in the matching activity callbacks.
        vMap.moveListener = this;
        vMap.onCreate(savedInstanceState);
        vMap.onResume();

        lblLocCoord = (TextView) findViewById(R.id.txt_location_coordinates);
        btnWorld = (Button) findViewById(R.id.btn_world);
        btnArea = (Button) findViewById(R.id.btn_area);
        btnPause = (Button) findViewById(R.id.btn_pause);
        progressBar = findViewById(R.id.progress_bar);
        progressBarValue = (ImageView) findViewById(R.id.progress_bar_value);

        // Starts in the idle state: world and area buttons shown, pause button and progress bar
        // hidden.
        progressBar.setVisibility(View.GONE);
        btnWorld.setVisibility(View.VISIBLE);
        btnArea.setVisibility(View.VISIBLE);
        btnPause.setVisibility(View.GONE);

        // "+" icons color
        boolean white_map = ((SGSettings.mapSource == 0 && SGSettings.mapType() == GoogleMap.MAP_TYPE_HYBRID && SGSettings.mapTint() != 0) ||
                (SGSettings.mapSource != 0 && SGSettings.mapType() == 1 && SGSettings.mapTint() != 0));
        // Uses the WH colour only when a tint is set and the map is either hybrid on source 0 or
        // type 1 on another source; otherwise uses the FG colour.
        int color = getResources().getColor(
                white_map ? R.color.colorAddLocationCrossWH : R.color.colorAddLocationCrossFG);
        findViewById(R.id.img_cross_1).setBackgroundColor(color);
        findViewById(R.id.img_cross_2).setBackgroundColor(color);

        //translucent controls
        findViewById(R.id.btn_close).setAlpha(0.77f);
        btnWorld.setAlpha(0.77f);
        btnArea.setAlpha(0.77f);
        btnPause.setAlpha(0.77f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Slides in from the left; onBackPressed plays the matching slide out to the right.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);

        // Without a network only the offline warning shows, and showCacheWarning stays set, so the
        // size warning can still appear on a later start with a connection.
        if (!SGDeviceInfo.haveNetworkConnection(this)) {
            SGAppState.showAllert(this,
                    "warning.map.offline",
                    getString(R.string.offline_maps),
                    getString(R.string.in_offline_mode_maps_only_show_cached_areas));
        }
        else if (showCacheWarning) {
            showCacheWarning = false;
            SGAppState.showAllert(this,
                    "warning.map.sizes",
                    getString(R.string.offline_maps),
                    getString(R.string.be_careful));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restores the idle controls and cancels caching before the map is paused, so a download
        // does not continue once the activity leaves the foreground.
        pauseClick(null);
        vMap.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vMap.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Caching is cancelled before the map view is destroyed.
        vMap.cancelTilesCaching();
        vMap.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a confirmed result for the INPUT_TYPE_COORDINATE request sent by
        // coordinatesClick.
        if (requestCode == INPUT_TYPE_COORDINATE && resultCode == RESULT_OK) {
            String value = data.getStringExtra("RESULT_TEXT");
            SGLog.d("ActivityOfflineMapDownloader coordinate value: " + value);
            //parse value
            DoubleContaner lat = new DoubleContaner(0.0), lon = new DoubleContaner(0.0);
            // gps_parse_everything fills lat and lon through the containers. When it reports
            // failure, the map stays where it is.
            if (gps.gps_parse_everything(value, lat, lon)) {
                SGLog.d("ActivityOfflineMapDownloader gps_parse_everything OK");
                //fix hemisphere
                if ((char) SGSettings.grid == 4){
                    gps.gps_parse_utm_and_fix_hemisphere_preference(value, lat, lon);
                }
                //change location
                vMap.dragMapTo(lat.value, lon.value);
            }
        }
    }

    @Override
    public void onCameraMove() {
        SGLog.d("ActivityOfflineMapDownloader onCameraMove");
        CameraPosition cap = vMap.cameraPosition();
        // With no camera position yet, the label is left unchanged.
        if (cap == null) return;

        CLLocationCoordinate2D new_dst = new CLLocationCoordinate2D(cap.target.latitude, cap.target.longitude);
        // Skips repeated reports for an unchanged centre by comparing exact doubles; the first
        // report always passes because dst starts null.
        if (dst != null && dst.latitude == new_dst.latitude && dst.longitude == new_dst.longitude) return;

        dst = new_dst;

        String loc = gps.ll_to_geo_format(dst.latitude, dst.longitude, (char) SGSettings.geo);
        String grid = null;
        String distance = null;

        // calculate grid coordinates
        if (SGSettings.mgrs) {
            // Adds a grid line only when the mgrs setting is on, in the grid format chosen in
            // settings.
            grid = gps.ll_to_grid_format(dst.latitude, dst.longitude, (char) SGSettings.grid);
        }
        // calculate distance and azimuth
        if (SGAppState.userCoordinate() != null) {
            // A first fix that arrives after onCreate replaces the default src. This code does not
            // move the green marker added in onCreate.
            if (!srcHasFix) {
                src = new CLLocationCoordinate2D(SGAppState.userCoordinate());
                srcHasFix = true;
            }
            double dist, azi;
            // The rhumblines setting chooses between the rhumb-line functions and the other gps
            // distance and azimuth functions.
            if (SGSettings.rhumblines) {
                dist = gps.gps_rhumb_distance(src.latitude, src.longitude, dst.latitude, dst.longitude);
                azi = gps.gps_rhumb_azimuth(src.latitude, src.longitude, dst.latitude, dst.longitude);
            }
            else {
                dist = gps.gps_distance(src.latitude, src.longitude, dst.latitude, dst.longitude);
                azi = gps.gps_azimuth(src.latitude, src.longitude, dst.latitude, dst.longitude);
            }
            // Locale.US forces a decimal point. An azimuth of 45.25 prints as 45.3° followed by
            // the text from azimuth_to_bearing, after the distance formatted by settings.
            distance = String.format(Locale.US,
                    "%s %s",
                    SGSettings.format_distance(dist),
                    String.format(Locale.US, "%3.1f°%s", azi, gps.azimuth_to_bearing(azi)));
        }

        // Lines appear in a fixed order: coordinates, then grid, then distance, each optional one
        // on its own line.
        if (grid != null) {
            loc += "\n" + grid;
        }
        if (distance != null) {
            loc += "\n" + distance;
        }

        lblLocCoord.setText(loc);
    }

    /**
     * Returns the controls to idle and cancels caching. It is reached from pause, back and
     * onPause, so it also runs when no download is active.
     */
    public void stopCaching() {
        btnWorld.setVisibility(View.VISIBLE);
        btnArea.setVisibility(View.VISIBLE);
        btnPause.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        vMap.cancelTilesCaching();
    }

    @Override
    public void onBackPressed() {
        // Caching is stopped before the activity finishes.
        stopCaching();
        SGLog.d("ActivityOfflineMapDownloader: onBackPressed");
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    // ======= event handlers =======
    public void closeClick(View view) {
        onBackPressed();
    }

    public void coordinatesClick(View view) {
        // Prefills the form with the current centre, or leaves it empty before any camera report.
        String text = (dst == null) ? null : gps.ll_to_geo_format(dst.latitude, dst.longitude, (char) SGSettings.geo);
        Intent intent = ActivityInputForm.createInput(
                this,
                getString(R.string.new_location),
                null,
                LZS.getStringP(this, R.string.location),
                text);
        startActivityForResult(intent, INPUT_TYPE_COORDINATE);
    }

    @Override
    public void onTilesCachingFinished(float progress, boolean stopped) {
        // Progress is treated as a fraction and drawn on every report. The controls return to idle
        // only when stopped or at 1 or more; a stopped run turns the fill red and leaves the bar
        // visible.
        updateProgressWithValue(progress);
        if (stopped || progress >= 1) {
            btnWorld.setVisibility(View.VISIBLE);
            btnArea.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.GONE);
            if (stopped) {
                SGLog.d("ActivityOfflineMapDownloader: onTilesCachingFinished stopped");
                progressBarValue.setBackground(getResources().getDrawable(R.drawable.solid_red, null));
            }
        }
    }

    /**
     * Each download handler switches to the downloading state first, then starts caching on the
     * map with this activity as the progress listener.
     */
    public void worldClick(View view) {
        prepareForDownloading();
        vMap.cacheTilesForWorld(this);
    }

    public void areaClick(View view) {
        prepareForDownloading();
        vMap.cacheTilesForCurrentArea(this);
    }

    public void pauseClick(View view) {
        stopCaching();
    }

    /**
     * The world button becomes INVISIBLE and keeps its space, while the area button becomes GONE.
     * The fill is reset to green, clearing the red from a stopped run, and set to zero width.
     */
    private void prepareForDownloading() {
        btnWorld.setVisibility(View.INVISIBLE);
        btnArea.setVisibility(View.GONE);
        btnPause.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBarValue.setBackground(getResources().getDrawable(R.drawable.solid_green, null));
        updateProgressWithValue(0);
    }

    /**
     * The width is the value times the track's current width, e.g. 0.25 of an 800 px track gives
     * 200 px. Before the track is laid out its width is 0, so the fill stays empty.
     */
    private void updateProgressWithValue(float value) {
        ViewGroup.LayoutParams layoutParams = progressBarValue.getLayoutParams();
        layoutParams.width = (int)(value*progressBar.getWidth());
        progressBarValue.setLayoutParams(layoutParams);
    }
}
