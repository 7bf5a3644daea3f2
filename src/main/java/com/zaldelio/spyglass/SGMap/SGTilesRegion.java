/*
 * Holds a rectangular map area as two LatLng corners built from the given latitude and longitude
 * pairs.
 */
package com.zaldelio.spyglass.SGMap;

import com.google.android.gms.maps.model.LatLng;

public class SGTilesRegion {
    LatLng corner1;
    LatLng corner2;

    public SGTilesRegion(double lat1, double lon1, double lat2, double lon2) {
        this.corner1 = new LatLng(lat1, lon1);
        this.corner2 = new LatLng(lat2, lon2);
    }
}
