// Stand-in for Google Maps model.Marker: an icon pinned to a position, drawn by GoogleMap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final View view;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private LatLng position;
    private float rotation;

    /** Stand-in internal: made by GoogleMap.addMarker, which passes its marker list and view. */
    public Marker(MarkerOptions o, List<Marker> owner, View view) {
        this.owner = owner;
        this.view = view;
        icon = o.icon;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        position = o.position;
        rotation = o.rotation;
    }

    public void setRotation(float r) { rotation = r; view.postInvalidate(); }

    public void setPosition(LatLng p) { position = p; view.postInvalidate(); }

    public void remove() { owner.remove(this); view.postInvalidate(); }

    /** Stand-in internal: draws the icon with its anchor on the position, turned clockwise by the rotation. */
    public void draw(Canvas canvas, Projection projection) {
        if (icon == null || position == null) return;
        Bitmap b = icon.bitmap;
        Point p = projection.toScreenLocation(position);
        canvas.save();
        canvas.rotate(rotation, p.x, p.y);
        canvas.drawBitmap(b, p.x - anchorU * b.getWidth(), p.y - anchorV * b.getHeight(), null);
        canvas.restore();
    }
}
