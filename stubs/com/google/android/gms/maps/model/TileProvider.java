// Stand-in for Google Maps model.TileProvider: supplies XYZ tiles to a TileOverlay (called off the main thread).
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Means "no tile here"; a null return means "none yet, ask again later". */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
