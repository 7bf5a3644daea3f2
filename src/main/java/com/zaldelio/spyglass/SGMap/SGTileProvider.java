package com.zaldelio.spyglass.SGMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.zaldelio.spyglass.R;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * XYZ tiles (256 px) of map sources 1-4, served from the SGTilesDBHandler cache first and otherwise
 * downloaded from the source's URL template (res/values/tile_sources.xml) and cached. Night and
 * Black&White map types recolour the tiles on the way out; the cache keeps the originals.
 */
public class SGTileProvider implements TileProvider {

    public interface TilesCachingListener {
        void onTilesCachingFinished(float progress, boolean stopped);
    }

    /** Preference: a base address such as "http://127.0.0.1:8080" that replaces the scheme and host of every template. */
    static final String URL_OVERRIDE = "tiles.url.override";

    private static final int[] URLS = {0, R.string.tiles_url_1, R.string.tiles_url_2, R.string.tiles_url_3, R.string.tiles_url_4};
    private static final long MAX_AGE = 30L * 24 * 3600; // seconds a cached tile counts as fresh
    private static final int SIZE = 256;

    TilesCachingListener cachingListener;

    private final int mapSource;
    private final String template, userAgent;
    private final ColorMatrix recolour; // null for the original colours
    private final Handler main = new Handler(Looper.getMainLooper());
    private AtomicBoolean cacheStopped = new AtomicBoolean(true);

    public SGTileProvider(int mapSource) {
        this.mapSource = mapSource;
        Context context = SGDeviceInfo.getContext();
        String url = context.getString(URLS[mapSource]);
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString(URL_OVERRIDE, null);
        template = base == null ? url : base + url.replaceFirst("^[a-z]+://[^/]+", "");
        userAgent = "Spyglass (" + context.getPackageName() + ")";
        recolour = colourMatrix(SGSettings.mapType(), SGSettings.mapTint());
    }

    /**
     * Black&White (2) is the tile's grey. Night (1) is that grey inverted and multiplied by the tint, light
     * lines on dark; with no tint (0) it stays the plain grey, as the Google night style is inverted then.
     */
    private static ColorMatrix colourMatrix(int mapType, int tint) {
        if (mapType != 1 && mapType != 2) return null;
        float[] lum = {0.299f, 0.587f, 0.114f};
        if (mapType == 2 || tint == 0) {
            ColorMatrix m = new ColorMatrix();
            m.setSaturation(0);
            return m;
        }
        float[] k = {Color.red(tint) / 255f, Color.green(tint) / 255f, Color.blue(tint) / 255f};
        float[] a = new float[20];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < 3; i++) a[c * 5 + i] = -k[c] * lum[i];
            a[c * 5 + 4] = 255 * k[c];
        }
        a[18] = 1; // alpha kept
        return new ColorMatrix(a);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] data = SGTilesDBHandler.tile_exists(mapSource, zoom, x, y) ? SGTilesDBHandler.tile_load(mapSource, zoom, x, y) : null;
        if (data == null || !fresh(zoom, x, y)) {
            byte[] fetched = fetch(x, y, zoom);
            if (fetched != null) {
                SGTilesDBHandler.tile_save(mapSource, zoom, x, y, fetched);
                data = fetched;
            }
        }
        // Offline, a stale cached tile still beats none.
        return data == null ? NO_TILE : new Tile(SIZE, SIZE, recolour(data));
    }

    private boolean fresh(int z, int x, int y) {
        return SGDeviceInfo.timeIntervalSinceReferenceDate() - SGTilesDBHandler.tile_time(mapSource, z, x, y) < MAX_AGE;
    }

    /** The tile's bytes, or null on any failure. */
    private byte[] fetch(int x, int y, int z) {
        String url = template.replace("{z}", String.valueOf(z)).replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y));
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", userAgent);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            SGLog.d("SGTileProvider: " + url + ": " + e);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private byte[] recolour(byte[] data) {
        if (recolour == null) return data;
        Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (src == null) return data;
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(recolour));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        out.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Downloads every tile of the box for the map's zooms (from 3, or 5 for source 3, as
     * SGViewMap.tiles_min_zoom) up to zoom into the cache on a background thread, skipping fresh ones.
     * Progress 0..1 goes to cachingListener on the main thread; stopped=true when cancelled or a
     * download fails.
     */
    void cacheLoad(int zoom, double latNW, double lonNW, double latSE, double lonSE) {
        cacheStop();
        final AtomicBoolean stop = new AtomicBoolean(false);
        cacheStopped = stop;
        final TilesCachingListener listener = cachingListener;
        final int z0 = mapSource == 3 ? 5 : 3;
        new Thread(() -> {
            long total = 0, done = 0;
            for (int z = z0; z <= zoom; z++) total += (long) span(z, lonNW, lonSE, true) * span(z, latNW, latSE, false);
            float reported = 0;
            for (int z = z0; z <= zoom; z++) {
                int n = 1 << z, x0 = tileX(lonNW, n), y0 = Math.min(tileY(latNW, n), tileY(latSE, n));
                int cols = span(z, lonNW, lonSE, true), rows = span(z, latNW, latSE, false);
                for (int j = 0; j < rows; j++) {
                    for (int i = 0; i < cols; i++) {
                        int x = (x0 + i) % n, y = y0 + j;
                        if (stop.get()) {
                            report(listener, (float) done / total, true);
                            return;
                        }
                        if (!SGTilesDBHandler.tile_exists(mapSource, z, x, y) || !fresh(z, x, y)) {
                            byte[] data = fetch(x, y, z);
                            if (data == null || !SGTilesDBHandler.tile_save(mapSource, z, x, y, data)) {
                                report(listener, (float) done / total, true);
                                return;
                            }
                        }
                        float p = (float) ++done / total;
                        if (p - reported >= 0.01f && p < 1) report(listener, reported = p, false);
                    }
                }
            }
            report(listener, 1, false);
        }, "SGTileProvider.cacheLoad").start();
    }

    void cacheStop() {
        cacheStopped.set(true);
    }

    private void report(TilesCachingListener listener, float progress, boolean stopped) {
        if (listener != null) main.post(() -> listener.onTilesCachingFinished(progress, stopped));
    }

    /** Tiles across the box at zoom z: columns west to east (over 180° if need be) or rows. */
    private static int span(int z, double a, double b, boolean lon) {
        int n = 1 << z;
        if (lon) {
            int w = tileX(a, n), e = tileX(b, n);
            return e >= w ? e - w + 1 : e + n - w + 1;
        }
        return Math.abs(tileY(a, n) - tileY(b, n)) + 1;
    }

    private static int tileX(double lon, int n) {
        return Math.max(0, Math.min(n - 1, (int) Math.floor((lon + 180) / 360 * n)));
    }

    private static int tileY(double lat, int n) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return Math.max(0, Math.min(n - 1, (int) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * n)));
    }
}
