// Stand-in for Google Maps Projection: Web Mercator screen <-> LatLng for a camera over a view (world 256·2^zoom dp wide, target at the view centre, turned by the bearing).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double MAX_LAT = 85.05112878;

    private final double world, tx, ty, cx, cy, cos, sin;

    Projection(CameraPosition camera, int width, int height, float density) {
        world = 256 * density * Math.pow(2, camera.zoom);
        tx = mercX(camera.target.longitude) * world;
        ty = mercY(camera.target.latitude) * world;
        cx = width / 2.0;
        cy = height / 2.0;
        double b = Math.toRadians(camera.bearing);
        cos = Math.cos(b);
        sin = Math.sin(b);
    }

    /** Longitude as a fraction of the world width, 0 at 180° W. */
    static double mercX(double lon) { return (lon + 180) / 360; }

    /** Latitude as a fraction of the world height, 0 at the north edge. */
    static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng p) {
        double dx = mercX(p.longitude) * world - tx, dy = mercY(p.latitude) * world - ty;
        dx -= Math.rint(dx / world) * world; // nearest copy of the world
        return new Point((int) Math.round(cx + dx * cos + dy * sin), (int) Math.round(cy - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point p) {
        double x = p.x - cx, y = p.y - cy;
        double wx = tx + x * cos - y * sin, wy = ty + x * sin + y * cos;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world)))), wx / world * 360 - 180);
    }
}
