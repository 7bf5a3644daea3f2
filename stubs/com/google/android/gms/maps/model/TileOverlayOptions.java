// Stand-in for Google Maps model.TileOverlayOptions: settings for GoogleMap.addTileOverlay.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider provider;
    private float zIndex;
    private boolean fadeIn = true; // kept only: the stand-in draws tiles without fading

    public TileOverlayOptions tileProvider(TileProvider p) { provider = p; return this; }
    public TileOverlayOptions zIndex(float z) { zIndex = z; return this; }
    public TileOverlayOptions fadeIn(boolean f) { fadeIn = f; return this; }

    public TileProvider getTileProvider() { return provider; }
    public float getZIndex() { return zIndex; }
}
