// Stand-in for Google Maps model.TileOverlay: loads its provider's tiles on a background pool and keeps the decoded bitmaps for GoogleMap to draw.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class TileOverlay {
    private static final int MAX_TILES = 256; // decoded tiles kept, least recently drawn dropped first

    private final TileProvider provider;
    private final List<TileOverlay> owner;
    private final View view;
    private final ExecutorService loader;
    private float zIndex;
    // "z/x/y" -> bitmap; a null value records NO_TILE or undecodable data.
    private final Map<String, Bitmap> tiles = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) { return size() > MAX_TILES; }
    });
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<>());

    /** Stand-in internal: made by GoogleMap.addTileOverlay, which passes its overlay list, view and loader pool. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner, View view, ExecutorService loader) {
        provider = options.getTileProvider();
        zIndex = options.getZIndex();
        this.owner = owner;
        this.view = view;
        this.loader = loader;
    }

    /** Stand-in internal: the decoded tile, or null while it loads (the view is redrawn when it arrives) or when there is none. */
    public Bitmap tile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (tiles.containsKey(key)) return tiles.get(key);
        if (pending.add(key)) {
            try {
                loader.execute(() -> {
                    try {
                        Tile t = provider.getTile(x, y, zoom);
                        if (t == null) return; // not available now: asked again on a later draw
                        tiles.put(key, t.data == null ? null : BitmapFactory.decodeByteArray(t.data, 0, t.data.length));
                        view.postInvalidate();
                    } finally {
                        pending.remove(key);
                    }
                });
            } catch (RejectedExecutionException e) { // map destroyed
                pending.remove(key);
            }
        }
        return null;
    }

    public void clearTileCache() {
        tiles.clear();
        view.postInvalidate();
    }

    public void remove() {
        owner.remove(this);
        view.postInvalidate();
    }

    public void setZIndex(float z) {
        zIndex = z;
        view.postInvalidate();
    }

    public float getZIndex() { return zIndex; }
}
