// Stand-in for Google Maps UiSettings: the stand-in draws no controls, so only the gesture switch has an effect (one-finger panning, two-finger pinch zoom).
package com.google.android.gms.maps;

public final class UiSettings {
    boolean gestures = true, zoomControls = true, compass = true, myLocationButton = true, mapToolbar = true;

    UiSettings() { }

    public void setAllGesturesEnabled(boolean e) { gestures = e; }
    public void setZoomControlsEnabled(boolean e) { zoomControls = e; }
    public void setCompassEnabled(boolean e) { compass = e; }
    public void setMyLocationButtonEnabled(boolean e) { myLocationButton = e; }
    public void setMapToolbarEnabled(boolean e) { mapToolbar = e; }
}
