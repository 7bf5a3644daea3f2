/*
 * Float vector math for a 3-D view: rotations and the azimuth/elevation helpers rewrite a
 * three-element array in place, point_to_2d divides by depth to get a screen point, and the angle
 * helpers return degrees. A direction built from azimuth and elevation, then rotated by the view's
 * own angles, ends with z as depth.
 */
package com.zaldelio.spyglass;

import android.graphics.PointF;

public class x3d {

    /*
     *  -------    Rotation around `x` axis   -------
     */
    public static void rotate_vector_by_x(float[] vector, float rotationDegrees) {

        double radians = (float) Math.toRadians(rotationDegrees);
        float cosine = (float) Math.cos(radians);
        float sine = (float) Math.sin(radians);

        // Both old components are held before writing, since each new value needs the other's old
        // value.
        float p1 = vector[1];
        float p2 = vector[2];
        vector[1] = (p1 * cosine) - (p2 * sine);
        vector[2] = (p1 * sine) + (p2 * cosine);

    }

    /*
     *  -------    Rotation around `y` axis   -------
     */
    public static void rotate_vector_by_y(float[] vector, float rotationDegrees) {

        double radians = (float) Math.toRadians(rotationDegrees);
        float cosine = (float) Math.cos(radians);
        float sine = (float) Math.sin(radians);

        float p0 = vector[0];
        float p2 = vector[2];
        vector[0] = (p0 * cosine) - (p2 * sine);
        vector[2] = (p0 * sine) + (p2 * cosine);

    }

    /*
     *  -------    Rotation around `z` axis   -------
     */
    public static void rotate_vector_by_z(float[] vector, float rotationDegrees) {

        double radians = (float) Math.toRadians(rotationDegrees);
        float cosine = (float) Math.cos(radians);
        float sine = (float) Math.sin(radians);

        float p0 = vector[0];
        float p1 = vector[1];
        vector[0] = (p0 * cosine) - (p1 * sine);
        vector[1] = (p1 * cosine) + (p0 * sine);
    }

    public static void create_vector_by_azimuth_and_elevation(float[] vector, float dist, float az, float el) {

        double radians = (float) Math.toRadians(el);
        float pitch = (float) Math.cos(radians);
        float horizon = (float) Math.sin(radians);

        radians = (float) Math.toRadians(az);
        float pyaw = (float) Math.cos(radians);
        float heading = (float) Math.sin(radians);

        // Azimuth 0 points along +z, azimuth 90 along +x and elevation 90 along +y; dist 2, az 90,
        // el 0 gives about (2, 0, 0).
        vector[0] = (pitch * dist) * heading;
        vector[2] = (pitch * dist) * pyaw;
        vector[1] = horizon * dist;
    }

    public static void rotate_vector_to_azimuth_and_elevation(float[] vector, float azimuth,
                                                              float objectElevation) {

        double radians = (float) Math.toRadians(azimuth);
        float cosYaw = (float) Math.cos(radians);
        float sinYaw = (float) Math.sin(radians);

        radians = (float) Math.toRadians(objectElevation);
        float cosPitch = (float) Math.cos(radians);
        float sinPitch = (float) Math.sin(radians);

        // Yaw comes first, then pitch on the yawed forward part px; a vector from
        // create_vector_by_azimuth_and_elevation with the same two angles and distance d comes out
        // as (0, 0, d).
        float p0 = vector[0];
        float p2 = vector[2];
        float p1 = vector[1];
        float px = (p2 * cosYaw) + (p0 * sinYaw);
        vector[0] = (p0 * cosYaw) - (p2 * sinYaw);
        vector[1] = (p1 * cosPitch) - (px * sinPitch);
        vector[2] = (px * cosPitch) + (p1 * sinPitch);

    }

    public static boolean filter_point(float[] vector, float threshold) {
        // True when depth z is below threshold, so threshold 0 flags any point behind a rotated
        // view.
        return vector[2] < threshold;
    }

    /*
     *  -------    2D point creation by dividing `z`    -------
     */
    public static PointF point_to_2d(float[] vector, float zoom) {
        PointF dot = new PointF();
        // Both branches give x·zoom/|z|, so points behind are not mirrored; (1, 2, -4) at zoom 8
        // gives (2, 4), and z of 0 yields infinity or NaN.
        if (vector[2] < 0) {
            dot.x = (-vector[0] * zoom) / vector[2];
            dot.y = (-vector[1] * zoom) / vector[2];
        } else {
            dot.x = (vector[0] * zoom) / vector[2];
            dot.y = (vector[1] * zoom) / vector[2];
        }
        return dot;
    }

    public static float angle_between_vectors(float[] v1, float[] v2) {
        // Cosine is the dot product over both lengths; a zero-length vector, or rounding past ±1,
        // makes acos return NaN. (1,0,0) and (0,1,0) give 90.
        float d = ((v2[0] * v1[0]) + (v2[1] * v1[1]) + (v2[2] * v1[2])) / ((float) Math.sqrt(((v1[0] * v1[0]) + (v1[1] * v1[1]) + (v1[2] * v1[2]))) * (float) Math.sqrt(((v2[0] * v2[0]) + (v2[1] * v2[1]) + (v2[2] * v2[2]))));
        return (float) Math.toDegrees((float) Math.acos(d));
    }

    /*
     *  -------    Haversine angle between two directions given as (longitude, latitude)    -------
     */
    public static float angle_between_angular_vectors(float lon1, float lat1, float lon2, float lat2) {
        float lat1Rad = (float) Math.toRadians(lat1);
        float lat2Rad = (float) Math.toRadians(lat2);
        float lon1Rad = (float) Math.toRadians(lon1);
        float lon2Rad = (float) Math.toRadians(lon2);
        float sindLat = (float) Math.sin((lat2Rad - lat1Rad) / 2.0);
        float sindLon = (float) Math.sin((lon2Rad - lon1Rad) / 2.0);
        // Haversine with degrees in and out; (0, 0) to (90, 0) gives a = 0.5 and 2·atan2(√0.5,
        // √0.5) = 90.
        float a = (sindLat * sindLat) + (float) Math.cos(lat1Rad) * (float) Math.cos(lat2Rad) * sindLon * sindLon;
        return (float) Math.toDegrees((float) Math.atan2((float) Math.sqrt(a), (float) Math.sqrt(1 - a)) * 2);
    }

}
