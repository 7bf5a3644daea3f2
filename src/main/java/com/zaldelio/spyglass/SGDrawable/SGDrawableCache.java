/*
 * Renders strings into white, anti-aliased bitmaps and keeps them in one map keyed by text,
 * typeface hash and size, so repeated requests return the same Bitmap object. The same map also
 * holds bitmaps stored under caller-chosen keys through setBitmap and read back through getBitmap.
 * instance() lazily creates the single shared object, and getTextBitmap reuses one Paint for every
 * render.
 */
package com.zaldelio.spyglass.SGDrawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Locale;

public class SGDrawableCache {

    private static SGDrawableCache mInstance;

    private Paint paint = new Paint();
    /**
     * Holds both text bitmaps and caller bitmaps; nothing here ever removes an entry.
     */
    private HashMap<String, Bitmap> cachedBitmaps = new HashMap<String, Bitmap>(100);

    private SGDrawableCache() {

    }

    public static SGDrawableCache instance() {
        if (mInstance == null) {
            mInstance = new SGDrawableCache();
        }

        return mInstance;
    }

    public Bitmap getTextBitmap(String str, Typeface typeface, float textSize) {
        // "Hi" with typeface hash 7 at size 12 gives the key "Hi_7_12.000000"; Locale.US keeps the
        // decimal separator fixed whatever the device locale.
        String key = str + String.format(Locale.US, "_%d_%f", typeface.hashCode(), textSize);
        if (cachedBitmaps.containsKey(key)) {
            return cachedBitmaps.get(key);
        }

        // The Paint is shared between calls, so every property is set again before measuring and
        // drawing.
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setColor(0xFFFFFFFF);

        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);

        // Bounds height 40 gives 40/20+1 = 3 pixels of padding per side; any height yields at
        // least 1.
        int pad = bounds.height() / 20 + 1;
        Bitmap bitmap = Bitmap.createBitmap(bounds.width() + pad*2, bounds.height() + pad*2, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        // The y argument is the baseline, placed the text's ascent below the top padding.
        canvas.drawText(str, pad, pad-bounds.top, paint);

        cachedBitmaps.put(key, bitmap);

        return bitmap;
    }

    public void setBitmap(String key, Bitmap bitmap) {
        cachedBitmaps.put(key, bitmap);
    }

    /**
     * Missing keys give null.
     */
    public Bitmap getBitmap(String key) {
        if (cachedBitmaps.containsKey(key)) {
            return cachedBitmaps.get(key);
        }

        return null;
    }
}
