/*
 * Holds one node of a drawing tree and places each child relative to its parent. draw() rotates
 * the canvas, lets drawContent paint this view, then shifts the canvas to each child's offset and
 * recurses. Each rotation and shift is undone, so the canvas leaves in the state it came in.
 * binding picks a point on the parent as fractions of its size, anchor picks a point on the child,
 * and position adds a pixel offset. Constructors and setSize set dirty so subclasses can rebuild
 * cached content.
 */
package com.zaldelio.spyglass.SGDrawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;

public class SGDrawableView {

    public PointF position; // 0,0
    public PointF anchor; // 0.5,0.5
    public PointF binding; // 0.5, 0.5
    /**
     * Size in pixels; setSize is the way to change it so that center and dirty stay in step.
     */
    protected int w, h;
    public int color;
    public ArrayList<SGDrawableView> children;
    public SGDrawableView parent;
    /**
     * Half of w and h, recomputed only in the constructors and setSize.
     */
    public PointF center;
    /**
     * Degrees, applied around the current canvas origin, which is this view's top-left corner
     * during draw.
     */
    public float rotation;

    protected boolean dirty = false;

    public SGDrawableView(Point size) {
        position = new PointF(0, 0);
        anchor = new PointF(0.5f, 0.5f);
        binding = new PointF(0.5f, 0.5f);

        w = size.x;
        h = size.y;
        this.center = new PointF(0.5f * w, 0.5f * h);

        dirty = true;
    }

    public SGDrawableView(PointF position, Point size) {
        // The argument's values are copied, so later changes to the caller's PointF do not move
        // the view.
        this.position = new PointF(0, 0);
        anchor = new PointF(0.5f, 0.5f);
        binding = new PointF(0.5f, 0.5f);

        this.position.x = position.x;
        this.position.y = position.y;
        w = size.x;
        h = size.y;

        this.center = new PointF(0.5f * w, 0.5f * h);

        dirty = true;
    }

    /**
     * Writes into the existing PointF, so outside references to position see the change.
     */
    public void setPosition(PointF value) {
        this.position.x = value.x;
        this.position.y = value.y;
    }

    public void setAnchor(PointF value) {
        this.anchor.x = value.x;
        this.anchor.y = value.y;

    }

    public void setBinding(PointF value) {
        this.binding.x = value.x;
        this.binding.y = value.y;
    }

    public void setSize(int w, int h) {
        this.w = w;
        this.h = h;
        this.center = new PointF(0.5f * w, 0.5f * h);
        dirty = true;
    }

    public void addChild(SGDrawableView child) {
        if (children == null) {
            children = new ArrayList<SGDrawableView>(5);
        }
        // A child already in a tree is first taken out of its old parent's list, so it never sits
        // in two lists; re-adding it to the same parent moves it to the end without duplicating
        // it.
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        child.parent = this;
        children.add(child);
    }

    public void removeChild(SGDrawableView child) {
        // A null child, or a view that has no children yet, leaves everything unchanged.
        if (children != null && child != null) {
            child.parent = null;
            children.remove(child);
        }
    }

    public void removeFromParent() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public void draw(Canvas canvas, Paint paint) {

        if (this.rotation != 0) {
            canvas.rotate(this.rotation);
        }

        drawContent(canvas, paint);

        if (children == null || children.size() == 0) {
            // The early return must still undo the rotation, or every later sibling would be drawn
            // rotated.
            if (this.rotation != 0) {
                canvas.rotate(-this.rotation);
            }
            return;
        }

        // Offset is derived from each child's anchor, size, position and binding to this view's size
        for (SGDrawableView child : children) {
            // Child w 100 with anchor 0.5 gives -50. This view's w 200 with the child's binding 0.5
            // adds 100, so dx is 50 plus the child's position.
            float dx = -child.w * child.anchor.x + child.position.x + w * child.binding.x;
            float dy = -child.h * child.anchor.y + child.position.y + h * child.binding.y;
            // Zero offsets skip both translate calls.
            boolean translated = dx != 0 || dy != 0;
            if (translated) {
                canvas.translate(dx, dy);
            }
            child.draw(canvas, paint);
            if (translated) {
                // Undoing the shift keeps each child's offset measured from this view's origin,
                // not from the previous child.
                canvas.translate(-dx, -dy);
            }
        }
        if (this.rotation != 0) {
            canvas.rotate(-this.rotation);
        }
    }

    /**
     * Marks the view clean; overrides that skip this call must clear dirty themselves, as
     * SGDrawableImage does.
     */
    protected void drawContent(Canvas canvas, Paint paint) {
        dirty = false;
    }

}
