/*
 * Image view that carries a bitmap and a target point: imageAtPoint builds one from a
 * BitmapDrawable's bitmap and records the given PointF as movePoint.
 */
package com.zaldelio.spyglass;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SGViewAnimatedImage extends AppCompatImageView {
    public Image image;
    public PointF movePoint;

    public static SGViewAnimatedImage imageAtPoint(Context context, PointF point, BitmapDrawable img) {
        SGViewAnimatedImage iv = new SGViewAnimatedImage(context);
        iv.setImageBitmap(img.getBitmap());
        // Stores the caller's PointF reference itself, so later changes the caller makes to that
        // object show up in movePoint.
        iv.movePoint = point;
        return iv;
    }

    public SGViewAnimatedImage(Context context) {
        super(context);
        // isInEditMode is true inside layout-editor previews, where init is skipped; each of the
        // three constructors applies the same guard.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public SGViewAnimatedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public SGViewAnimatedImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context ctx) {
    }

    public void moveToPoint(PointF point) {

    }

    public void showAnimated() {
    }

    public void hideAnimated() {

    }

    public void destroyLater() {

    }
}
