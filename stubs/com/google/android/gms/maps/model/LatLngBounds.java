// Stand-in for Google Maps model.LatLngBounds: a latitude/longitude box that may cross the 180° meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Nothing checks that south is at most north, unlike Google Maps, which throws
     * IllegalArgumentException.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double w = southwest.longitude, e = northeast.longitude;
        if (e < w) e += 360; // crosses the 180° meridian
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (w + e) / 2);
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN, east = Double.NaN;

        public Builder include(LatLng p) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            double lon = p.longitude;
            if (Double.isNaN(west)) {
                west = east = lon;
            } else if (!contains(lon)) {
                // Grow on whichever side needs the shorter eastward step.
                if (((west - lon) % 360 + 360) % 360 < ((lon - east) % 360 + 360) % 360) west = lon; else east = lon;
            }
            return this;
        }

        private boolean contains(double lon) {
            return west <= east ? west <= lon && lon <= east : west <= lon || lon <= east;
        }

        /** @throws IllegalStateException when no point was included */
        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
