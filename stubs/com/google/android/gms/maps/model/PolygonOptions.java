// Stand-in for Google Maps model.PolygonOptions: a filled polygon for GoogleMap.addPolygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int fillColor;
    private boolean clickable; // kept only: the stand-in has no click listeners
    private float zIndex;

    public PolygonOptions add(LatLng... p) { points.addAll(Arrays.asList(p)); return this; }
    public PolygonOptions fillColor(int c) { fillColor = c; return this; }
    public PolygonOptions clickable(boolean c) { clickable = c; return this; }
    public PolygonOptions zIndex(float z) { zIndex = z; return this; }

    public List<LatLng> getPoints() { return points; }
    public int getFillColor() { return fillColor; }
    public float getZIndex() { return zIndex; }
}
