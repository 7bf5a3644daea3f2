/*
 * Draws a view's content into an offscreen bitmap and copies that bitmap onto the target canvas at
 * the view's origin. The bitmap is rebuilt only when the view is dirty. redrawBitmap() clears a
 * fresh w-by-h bitmap, outlines it in green, then passes its canvas to the protected
 * redrawBitmap(Canvas) hook, which is empty here for subclasses to fill. The copy is tinted with
 * this view's color when that differs from the parent's, and the time each copy takes is logged.
 */
package com.zaldelio.spyglass.SGDrawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;

import com.zaldelio.spyglass.SGLog;

public class SGDrawableImage extends SGDrawableView {

    /**
     * Stays null until the first drawContent, then is replaced on each rebuild.
     */
    Bitmap bitmap;

    public SGDrawableImage(Point size) {
        super(size);
    }

    public SGDrawableImage(PointF position, Point size) {
        super(position, size);
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint) {
        // Constructors and setSize set dirty, so the first draw and any resize rebuild the bitmap.
        if (dirty) {
            redrawBitmap();
            dirty = false;
        }

        ColorFilter previousFilter = paint.getColorFilter();
        if (parent != null && this.color != parent.color) {
            // The filter multiplies the bitmap's RGB channels by this view's color and adds
            // nothing, so white pixels take on exactly that color.
            paint.setColorFilter(new LightingColorFilter(this.color, 0));
        }

        long time1 = System.currentTimeMillis();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        long time2 = System.currentTimeMillis();
        SGLog.d("SGDrawableImage drawView: " + Long.toString(time2 - time1));

        // This restores the filter the paint had before this view's tint, so later drawing keeps
        // the parent's color.
        if (parent != null && this.color != parent.color) {
            paint.setColorFilter(previousFilter);
        }
    }

    private void redrawBitmap() {
        SGLog.d("SGDrawableImage: redraw Bitmap");
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas _canvas = new Canvas(bitmap);
        // Starts from fully transparent pixels before anything is drawn.
        _canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Paint _paint = new Paint();
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(2);
        _paint.setColor(0xFF00FF00);
        // The 2-pixel stroke is centered on the bitmap edges, so only about half of it lands
        // inside.
        _canvas.drawRect(0, 0, w, h, _paint);

        redrawBitmap(_canvas);
    }

    /**
     * Subclasses draw here onto the cleared, outlined bitmap; the canvas covers exactly w by h.
     */
    protected void redrawBitmap(Canvas _canvas) {
    }


}
