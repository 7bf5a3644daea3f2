/*
 * Holds a sprite's transform and look: position, size, scale, anchor, rotation, texture rectangle,
 * color, and a cached vertex array. The size, scale, anchor and rotation setters set vertices to
 * null when the stored value changes. Writing the public position, tRect and color fields directly
 * leaves the cache alone. The first constructor keeps the caller's objects, while the second
 * copies them.
 */
package com.zaldelio.spyglass.glClasses;

import android.graphics.PointF;
import android.graphics.RectF;

public class SpriteInfo {
    // Position in 2D space.
    public PointF position;

    // Width and height.
    private PointF size;

    public PointF getScale() {
        return scale;
    }

    // Scale factor for width and height.
    private PointF scale;

    public void setScale(PointF value) {
        // Compares references, not values, so passing a new PointF with equal coordinates still
        // clears the cache.
        if(scale==value)
            return;
        scale = value;
        // Clear vertices so they get recalculated
        vertices = null;
    }

    public PointF getSize() {
        return size;
    }

    public void setSize(PointF value) {
        if(size==value)
            return;
        size = value;
        vertices = null;
    }
    public void setSizeX(float value) {
        // Mutates the existing size object in place, so any other holder of that PointF, such as
        // the caller of the first constructor, sees the change.
        if(size.x==value)
            return;
        size.x = value;
        vertices = null;
    }
    public void setSizeY(float value) {
        if(size.y==value)
            return;
        size.y = value;
        vertices = null;
    }

    // Texture coordinates.
    public RectF tRect;

    // Relative anchor point; (0.5,0.5) is the center point.
    public PointF anchor;

    public PointF getAnchor() {
        return anchor;
    }

    public void setAnchor(PointF value) {
        if(anchor==value)
            return;
        anchor = value;
        vertices = null;
    }

    // Rotation angle.
    private float rotation;

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        if(rotation==value)
            return;
        rotation = value;
        vertices = null;
    }

    // Cached vertices, cleared whenever size, scale, anchor or rotation change
    float[] vertices;
    // Color.
    public int color;

    public SpriteInfo(PointF _size, RectF _tRect) {
        size = _size;
        tRect = _tRect;
        position = new PointF(0, 0);
        scale = new PointF(1, 1);
        anchor = new PointF(0.5f, 0.5f);
        rotation = 0;
        // ~0 sets all 32 bits, giving -1.
        color = ~0;
        vertices = null;
    }

    public SpriteInfo(PointF _size, RectF _tRect, PointF _anchor) {
        size = new PointF(_size.x, _size.y);
        tRect = new RectF(_tRect.left, _tRect.top, _tRect.right, _tRect.bottom);
        anchor = new PointF(_anchor.x, _anchor.y);
        position = new PointF(0, 0);
        scale = new PointF(1, 1);
        rotation = 0;
        color = ~0;
        vertices = null;
    }

    public SpriteInfo clone() {
        // Size, tRect and anchor are copied through the copying constructor, but the vertices
        // array is shared by reference with this sprite.
        SpriteInfo cloneInfo =  new SpriteInfo(size, tRect, anchor);
        cloneInfo.position = new PointF(position.x, position.y);
        cloneInfo.scale = new PointF(scale.x, scale.y);
        cloneInfo.rotation = rotation;
        cloneInfo.color = color;
        cloneInfo.vertices = vertices;
        return cloneInfo;
    }

    public static SpriteInfo clone(SpriteInfo _sprite) {
        // Unlike the instance clone, this shares position, scale, anchor, size and tRect with the
        // source sprite, so mutating one sprite's objects affects both.
        SpriteInfo cloneInfo =  new SpriteInfo(_sprite.size, _sprite.tRect);
        cloneInfo.position = _sprite.position;
        cloneInfo.scale = _sprite.scale;
        cloneInfo.anchor = _sprite.anchor;
        cloneInfo.rotation = _sprite.rotation;
        cloneInfo.color = _sprite.color;
        cloneInfo.vertices = _sprite.vertices;
        return cloneInfo;
    }

}
