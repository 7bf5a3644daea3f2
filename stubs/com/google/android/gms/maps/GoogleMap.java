// Stand-in for Google Maps GoogleMap: keeps the camera, markers, polygons and tile overlays of a MapView and draws them (no Google base map: these machines have no Play services).
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener { void onCameraMove(); }

    public interface OnCameraMoveCanceledListener { void onCameraMoveCanceled(); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    private final MapView view;
    private final UiSettings ui = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final List<TileOverlay> overlays = new ArrayList<>();
    final ExecutorService loader = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "tile-loader");
        t.setDaemon(true);
        return t;
    });
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private float minZoom = 0, maxZoom = 21;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildings = true, myLocation;
    private MapStyleOptions style;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraMoveCanceledListener moveCanceledListener; // never called: moves here are instant and never cancelled
    private OnCameraIdleListener idleListener;
    private float touchX, touchY;
    private double spread; // distance between two fingers, px
    private boolean dragging;

    GoogleMap(MapView view) { this.view = view; }

    public UiSettings getUiSettings() { return ui; }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public CameraPosition getCameraPosition() { return camera; }

    /** Moves at once; listeners hear start (developer animation), move and idle before it returns. */
    public void moveCamera(CameraUpdate update) {
        if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        setCamera(update.position);
        if (idleListener != null) idleListener.onCameraIdle();
    }

    private void setCamera(CameraPosition p) {
        camera = new CameraPosition(p.target, Math.max(minZoom, Math.min(maxZoom, p.zoom)), p.tilt, p.bearing);
        view.invalidate();
        if (moveListener != null) moveListener.onCameraMove();
    }

    public void setMinZoomPreference(float z) { minZoom = z; }

    public void setMaxZoomPreference(float z) { maxZoom = z; }

    /** Stored only: no base map is drawn for any type. */
    public void setMapType(int type) { mapType = type; }

    /**
     * Stored only: no 3D buildings are drawn for either value.
     */
    public void setBuildingsEnabled(boolean enabled) { buildings = enabled; }

    /** Stored only: there is no base map to style. */
    public boolean setMapStyle(MapStyleOptions s) { style = s; return true; }

    /**
     * Stored only: no location dot is drawn and no permission is checked, unlike Google Maps,
     * which shows the device location and throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { moveStartedListener = l; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { moveListener = l; }
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener l) { moveCanceledListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { idleListener = l; }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(o, markers, view);
        markers.add(m);
        view.invalidate();
        return m;
    }

    /**
     * Returns nothing, unlike Google Maps, which returns a Polygon that can later be changed or
     * removed; here a polygon stays until clear().
     */
    public void addPolygon(PolygonOptions o) {
        polygons.add(o);
        view.invalidate();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions o) {
        TileOverlay t = new TileOverlay(o, overlays, view, loader);
        overlays.add(t);
        view.invalidate();
        return t;
    }

    /** Removes every marker, polygon and tile overlay. */
    public void clear() {
        markers.clear();
        polygons.clear();
        overlays.clear();
        view.invalidate();
    }

    /** Draws the view into a bitmap of its size and hands it over on the main looper. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        new Handler(Looper.getMainLooper()).post(() -> callback.onSnapshotReady(b));
    }

    /** Polygons and tile overlays by rising z-index, then markers on top. */
    void draw(Canvas canvas) {
        Projection p = getProjection();
        List<Object> layers = new ArrayList<>(polygons);
        layers.addAll(overlays);
        layers.sort((a, b) -> Float.compare(zIndex(a), zIndex(b)));
        for (Object l : layers) {
            if (l instanceof PolygonOptions) drawPolygon(canvas, p, (PolygonOptions) l); else drawTiles(canvas, (TileOverlay) l);
        }
        for (Marker m : new ArrayList<>(markers)) m.draw(canvas, p);
    }

    private static float zIndex(Object layer) {
        return layer instanceof PolygonOptions ? ((PolygonOptions) layer).getZIndex() : ((TileOverlay) layer).getZIndex();
    }

    private void drawPolygon(Canvas canvas, Projection p, PolygonOptions o) {
        Path path = new Path();
        for (LatLng ll : o.getPoints()) {
            Point s = p.toScreenLocation(ll);
            if (path.isEmpty()) path.moveTo(s.x, s.y); else path.lineTo(s.x, s.y);
        }
        path.close();
        paint.setColor(o.getFillColor());
        canvas.drawPath(path, paint);
    }

    /** Tiles of the zoom level nearest the camera's, scaled to it, around the target out to the view's corners. */
    private void drawTiles(Canvas canvas, TileOverlay overlay) {
        // Tilt is kept in the camera but never drawn here or by Projection, unlike Google Maps,
        // which tilts the view.
        int z = Math.max(0, Math.round(camera.zoom)), n = 1 << z;
        double size = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom - z); // tile side in px
        double fx = Projection.mercX(camera.target.longitude) * n, fy = Projection.mercY(camera.target.latitude) * n;
        double reach = Math.hypot(view.getWidth(), view.getHeight()) / 2;
        int r = (int) Math.ceil(reach / size) + 1;
        Matrix m = new Matrix();
        paint.setAlpha(255); // bitmaps take the paint's alpha
        for (int y = (int) fy - r; y <= (int) fy + r; y++) {
            if (y < 0 || y >= n) continue;
            for (int x = (int) fx - r; x <= (int) fx + r; x++) {
                double dx = (x - fx) * size, dy = (y - fy) * size;
                if (Math.hypot(dx + size / 2, dy + size / 2) > reach + size * 0.71) continue; // off screen
                Bitmap b = overlay.tile(((x % n) + n) % n, y, z);
                if (b == null) continue;
                float s = (float) ((size + 1) / b.getWidth()); // 1 px overlap hides seams
                m.setScale(s, s);
                m.postTranslate((float) dx, (float) dy);
                m.postRotate(-camera.bearing);
                m.postTranslate(view.getWidth() / 2f, view.getHeight() / 2f);
                canvas.drawBitmap(b, m, paint);
            }
        }
    }

    private static double fingerSpread(MotionEvent e) {
        return Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    /** One-finger panning and two-finger pinch zoom (by log2 of the spreads' ratio) when gestures are enabled. */
    boolean onTouch(MotionEvent e) {
        if (!ui.gestures) return false;
        int keep = 0; // pointer whose position the next one-finger pan starts from
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                spread = fingerSpread(e);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (e.getActionIndex() == 0) keep = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && moveStartedListener != null) moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                dragging = true;
                if (e.getPointerCount() > 1) {
                    double s = fingerSpread(e);
                    if (spread > 0 && s > 0) setCamera(new CameraPosition(camera.target, (float) (camera.zoom + Math.log(s / spread) / Math.log(2)), camera.tilt, camera.bearing));
                    spread = s;
                    break;
                }
                Point c = new Point(Math.round(view.getWidth() / 2f - (e.getX() - touchX)), Math.round(view.getHeight() / 2f - (e.getY() - touchY)));
                setCamera(new CameraPosition(getProjection().fromScreenLocation(c), camera.zoom, camera.tilt, camera.bearing));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && idleListener != null) idleListener.onCameraIdle();
                dragging = false;
                break;
        }
        touchX = e.getX(keep);
        touchY = e.getY(keep);
        return true;
    }
}
