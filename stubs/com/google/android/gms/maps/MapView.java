// Stand-in for Google Maps MapView: a FrameLayout that owns one GoogleMap and draws it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /** Every call gets its own onMapReady, posted to the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    // The map keeps no state across the activity lifecycle; only onDestroy releases something.
    public void onCreate(Bundle savedInstanceState) { }

    public void onResume() { }

    public void onPause() { }

    /** Stops the tile loading threads. */
    public void onDestroy() {
        if (map != null) map.loader.shutdownNow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null) map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map != null && map.onTouch(event) || super.onTouchEvent(event);
    }
}
