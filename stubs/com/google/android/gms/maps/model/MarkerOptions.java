// Stand-in for Google Maps model.MarkerOptions: settings for GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    String title, snippet;
    LatLng position;
    float rotation, anchorU = 0.5f, anchorV = 1f; // default anchor: middle of the bottom edge
    BitmapDescriptor icon;

    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions snippet(String s) { snippet = s; return this; }
    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions rotation(float r) { rotation = r; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
}
