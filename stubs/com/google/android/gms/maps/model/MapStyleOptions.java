// Stand-in for Google Maps model.MapStyleOptions: a JSON style for the base map.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    final String json; // kept only: the stand-in draws no base map to style

    public MapStyleOptions(String json) { this.json = json; }
}
