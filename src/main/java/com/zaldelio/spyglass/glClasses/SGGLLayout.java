/*
 * Fills a relative layout with one full-size, centered SGGLSurfaceView and sends this layout's
 * touch events to that view's onTouch handler.
 */
package com.zaldelio.spyglass.glClasses;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SGGLLayout extends RelativeLayout {

    public SGGLSurfaceView mGLView;


    public SGGLLayout(Context context) {
        super(context);

        // Skipped in the layout editor preview, so no GL surface is built there.
        if (!isInEditMode())
            init(context);
    }

    public SGGLLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            init(context);
    }

    public SGGLLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            init(context);
    }

    void init(Context context){
        mGLView = new SGGLSurfaceView(context);
        // -1 is MATCH_PARENT for both width and height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        addView(mGLView, layoutParams);

        // Touches reaching this layout go through the GL view's routing, which offers them to the
        // HUD before the gesture listeners.
        this.setOnTouchListener(mGLView);
    }
}
