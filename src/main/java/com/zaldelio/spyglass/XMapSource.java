package com.zaldelio.spyglass;

import android.content.Context;

/**
 * Map sources: 0 Google, 1 OpenStreetMap, 2 OpenCycleMap, 3 USGS (CalTopo), 4 the app's own OSM tiles.
 */
public class XMapSource {
    /**
     * Sources offered in settings. 1 and 2 are left out: SGSettings moves users of those two back to
     * Google on upgrade, so they are retired.
     */
    static int[] activeSources = {0, 3, 4};

    static String Name(Context context, int source) {
        switch (source) {
            case 0: return context.getString(R.string.google_maps);
            case 1: return context.getString(R.string.open_street_map);
            case 2: return context.getString(R.string.open_cycle_map);
            case 3: return context.getString(R.string.usgs_caltopo);
            case 4: return context.getString(R.string.osm_zaldelio);
        }
        return null;
    }

    /** The attribution the map shows for the source (as SGViewMap.updateMapLogo); none for Google. */
    static String Description(Context context, int source) {
        switch (source) {
            case 1: case 2: case 4: return context.getString(R.string.c_open_street_map);
            case 3: return context.getString(R.string.c_cal_topo);
        }
        return null;
    }
}
