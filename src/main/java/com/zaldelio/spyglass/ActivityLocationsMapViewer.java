/*
 * Shows points of interest, plus the user's own position when it is known, as markers on a map
 * that scales to show them all. createLocationsMapViewer flattens each XPoi into parallel arrays
 * in a Bundle: two doubles (latitude, longitude), two strings (short name, comment) and one int
 * per location. onCreate rebuilds SGMarkerInfo objects from those arrays by index. The activity
 * forwards its onCreate, onPause, onResume and onDestroy to the map view.
 */
package com.zaldelio.spyglass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.zaldelio.spyglass.SGMap.SGMarkerInfo;
import com.zaldelio.spyglass.SGMap.SGViewMapForPicker;

import java.util.Arrays;
import java.util.List;

public class ActivityLocationsMapViewer extends ActivityBase {
    static private final String     LATITUDE_LONGITUDE_PAIRS = "LATITUDE_LONGITUDE_PAIRS";
    static private final String     MARKERS_LABELS_PAIRS    = "MARKERS_LABELS_PAIRS";
    static private final String     MARKERS_ANNOTATIONS     = "MARKERS_ANNOTATIONS";

    /**
     * A null or empty list adds no arrays; onCreate then finds the keys missing and shows only the
     * user marker, if any.
     */
    static public Intent createLocationsMapViewer(Context packageContext, List<XPoi> locations) {
        Intent picker = new Intent(packageContext, ActivityLocationsMapViewer.class);
        Bundle b = new Bundle();
        if (locations != null && locations.size() > 0) {
            double[] cCoordinates = new double[locations.size() * 2];
            int[] cAnnotations = new int[locations.size()];
            String[] cStrings = new String[locations.size() * 2];
            // idx moves by two per location, so location 2 writes indices 4 and 5 of the paired
            // arrays and index 2 of cAnnotations.
            for (int i = 0, idx = 0; i < locations.size(); i++, idx+=2) {
                XPoi loc = locations.get(i);
                // Primary locations get one fixed int and the others another; it becomes the last
                // SGMarkerInfo argument.
                cAnnotations[i] = (loc.primary()) ? -4649472 : -7198833;
                cStrings[idx]   = loc.shortName;
                // The comment is computed against the user coordinate at the time the intent is
                // built.
                cStrings[idx+1] = loc.comment(SGAppState.userCoordinate());
                cCoordinates[idx]   = loc.latitude();
                cCoordinates[idx+1] = loc.longitude();
            }
            b.putDoubleArray(LATITUDE_LONGITUDE_PAIRS, cCoordinates);
            b.putIntArray(MARKERS_ANNOTATIONS, cAnnotations);
            b.putStringArray(MARKERS_LABELS_PAIRS, cStrings);
        }
        picker.putExtras(b);
        return picker;
    }


    private SGViewMapForPicker      vMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SGLog.d("ActivityCoordinatePicker onCreate");
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_locations_map_viewer);

        // Top padding is padding_max() plus 5 density-scaled pixels, e.g. 24 + 5 × 3 = 39 at
        // density 3.
        int padding = (int)(SGDeviceInfo.padding_max() + 5.0f * SGDeviceInfo.density());
        findViewById(R.id.mv_table_layout).setPadding(0, padding, 0, 0);

        SGMarkerInfo[] markers = null;
        Bundle extras = getIntent().getExtras();
        // All three arrays must be present; if any is missing, no location markers are made.
        if (extras != null && extras.containsKey(LATITUDE_LONGITUDE_PAIRS) && extras.containsKey(MARKERS_LABELS_PAIRS) && extras.containsKey(MARKERS_ANNOTATIONS)) {
            int[] markersColors     = extras.getIntArray(MARKERS_ANNOTATIONS);
            double[] coordinates    = extras.getDoubleArray(LATITUDE_LONGITUDE_PAIRS);
            String[] strings        = extras.getStringArray(MARKERS_LABELS_PAIRS);
            if (coordinates != null && strings != null && markersColors != null) {
                // The marker count comes from the coordinates alone (length / 2), and index i
                // reads strings 2i and 2i+1 and int i, matching the layout the builder writes.
                markers = new SGMarkerInfo[(coordinates.length / 2)];
                for (int i = 0; i < markers.length; i++) {
                    markers[i] = new SGMarkerInfo(strings[i * 2], strings[i * 2 + 1], coordinates[i * 2], coordinates[i * 2 + 1], markersColors[i]);
                }
            }
        }

        boolean showUserLocation = (SGAppState.userCoordinate() != null);
        vMap = findViewById(R.id.map_view);
        if (showUserLocation) {
            // SGSettings.geo, cast to char, selects the text format of the user's coordinate
            // label.
            String cString =  gps.ll_to_geo_format(SGAppState.userCoordinate().latitude, SGAppState.userCoordinate().longitude, (char) SGSettings.geo);
            SGMarkerInfo m = new SGMarkerInfo(getString(R.string.you), cString, SGAppState.userCoordinate(), -16711936);
            vMap.markers.add(m);
        }
        // The user marker, when there is one, is added before the location markers.
        if (markers != null) vMap.markers.addAll(Arrays.asList(markers));

        vMap.scaleToShowAllMarkers = true;
        vMap.setLogo(findViewById(R.id.lbl_logo));

        SGLog.d("ActivityCoordinatePicker vMap.onCreate");
        // The map view gets onCreate and onResume at once here, and onResume again from the
        // activity's own onResume.
        vMap.onCreate(savedInstanceState);
        vMap.onResume();

        findViewById(R.id.btn_close).setAlpha(0.77f);
    }


    @Override
    protected void onStart() {
        super.onStart();
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);
        // Without a network connection, a warning is shown through showAllert under the key
        // "warning.map.offline".
        if (!SGDeviceInfo.haveNetworkConnection(this)) {
            String header = getString(R.string.offline_maps);
            String message = getString(R.string.in_offline_mode_maps_only_show_cached_areas);
            SGAppState.showAllert(this, "warning.map.offline", header, message);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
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
        vMap.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    public void closeClick(View view) {
        finishActivity();
    }
}
