/*
 * Mutable three-component float vector for 3D math. It covers construction from floats, doubles,
 * arrays, another SGVector3 or a RotationTracker.Vector3d, arithmetic, products with SGMatrix3,
 * spherical-angle construction, rotation, and a perspective projection to an Android PointF. Most
 * operations are static and return a fresh instance built through make. The rotate_* methods
 * instead overwrite this vector's own public components, so every holder of the same reference
 * sees the change. Angles enter in degrees and pass through Globals.DegreesToRadians before the
 * trigonometry; angle results leave through Globals.RadiansToDegrees.
 */
package com.zaldelio.spyglass;

import android.graphics.PointF;

import com.zaldelio.spyglass.RotationTracker.Vector3d;

public class SGVector3 {
    public float x;
    public float y;
    public float z;

    public SGVector3() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
    }

    public SGVector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public SGVector3(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
    }

    /**
     * Missing entries default to zero and entries past the third are ignored, so {5} gives (5, 0,
     * 0) and an empty array gives the zero vector.
     */
    public SGVector3(float[] values) {
        this.x = values.length > 0 ? values[0] : 0.0f;
        this.y = values.length > 1 ? values[1] : 0.0f;
        this.z = values.length > 2 ? values[2] : 0.0f;
    }

    public SGVector3(SGVector3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public SGVector3(Vector3d other) {
        this.x = (float) other.x;
        this.y = (float) other.y;
        this.z = (float) other.z;
    }


    public static SGVector3 make(float x, float y, float z) {
        return new SGVector3(x, y, z);
    }

    public static SGVector3 make(double x, double y, double z) {
        return new SGVector3(x, y, z);
    }

    public static SGVector3 zero() {
        return new SGVector3();
    }

    public static SGVector3 down() {
        return new SGVector3(0.0f, -1.0f, 0.0f);
    }

    public static float magnitude(SGVector3 v) {
        return (float) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
    }

    public float magnitude() {

        return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }

    /**
     * Divides through divs, which multiplies by 1/length; for the zero vector that is 0 times
     * Infinity, so every component comes out NaN.
     */
    public static SGVector3 normalize(SGVector3 v) {
        return SGVector3.divs(v, magnitude(v));
    }

    public SGVector3 normalize() {
        return SGVector3.divs(this, magnitude(this));
    }

    public static SGVector3 negate(SGVector3 v) {
        return SGVector3.make(-v.x, -v.y, -v.z);
    }

    public SGVector3 negate() {
        return SGVector3.make(-this.x, -this.y, -this.z);
    }

    public static SGVector3 muls(float a, SGVector3 v) {
        return SGVector3.make(a * v.x, a * v.y, a * v.z);
    }

    public static SGVector3 muls(float a, Vector3d v) {
        return SGVector3.make(a * v.x, a * v.y, a * v.z);
    }

    /**
     * Reads indices 0 to 2 without checks, so unlike the float[] constructor the array needs at
     * least three entries.
     */
    public static SGVector3 muls(float a, float[] v) {
        return SGVector3.make(a * v[0], a * v[1], a * v[2]);
    }

    /**
     * Treats v as a row vector: each result component is v dotted with one column of m, e.g. x
     * uses m11, m21 and m31.
     */
    public static SGVector3 mulm3(SGVector3 v, SGMatrix3 m) {    // v * m
        return SGVector3.make(v.x * m.m11 + v.y * m.m21 + v.z * m.m31,
                v.x * m.m12 + v.y * m.m22 + v.z * m.m32,
                v.x * m.m13 + v.y * m.m23 + v.z * m.m33);
    }

    /**
     * Multiplying the row vector by the transposed matrix pairs v with the rows of m. When
     * transpose swaps each mij with mji, this equals mulm3to but first allocates the transposed
     * matrix.
     */
    public static SGVector3 mulm3t(SGVector3 v, SGMatrix3 m) {    // v * m(transponed)
        SGMatrix3 mt = SGMatrix3.transpose(m);
        return SGVector3.make(v.x * mt.m11 + v.y * mt.m21 + v.z * mt.m31,
                v.x * mt.m12 + v.y * mt.m22 + v.z * mt.m32,
                v.x * mt.m13 + v.y * mt.m23 + v.z * mt.m33);
    }

    /**
     * Treats v as a column vector to the right of m: result x is the first row of m dotted with v,
     * y uses the second row and z the third.
     */
    public static SGVector3 mulm3to(SGVector3 v, SGMatrix3 m) {
        return SGVector3.make(v.x * m.m11 + v.y * m.m12 + v.z * m.m13,
                v.x * m.m21 + v.y * m.m22 + v.z * m.m23,
                v.x * m.m31 + v.y * m.m32 + v.z * m.m33);
    }

    public static SGVector3 divs(SGVector3 v, float a) {
        return muls(1.0f / a, v);
    }

    public static SGVector3 add(SGVector3 v1, SGVector3 v2) {
        return make(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
    }

    public static SGVector3 sub(SGVector3 v1, SGVector3 v2) {
        return make(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
    }

    /**
     * Displacement pointing from startPoint to endPoint (end minus start); ba below returns the
     * opposite direction.
     */
    public static SGVector3 ab(SGVector3 startPoint, SGVector3 endPoint) {
        return sub(endPoint, startPoint);
    }

    public static SGVector3 ba(SGVector3 startPoint, SGVector3 endPoint) {
        return sub(startPoint, endPoint);
    }

    public static float distance(SGVector3 p1, SGVector3 p2) {
        SGVector3 disp = ab(p1, p2);
        return magnitude(disp);

    }

    public static float dot(SGVector3 v1, SGVector3 v2) {
        return (v1.x * v2.x + v1.y * v2.y + v1.z * v2.z);
    }

    /**
     * Right-handed order of operands: cross((1, 0, 0), (0, 1, 0)) gives (0, 0, 1), and swapping
     * the arguments negates the result.
     */
    public static SGVector3 cross(SGVector3 v1, SGVector3 v2) {
        float x = v1.y * v2.z - v1.z * v2.y;
        float y = v1.z * v2.x - v1.x * v2.z;
        float z = v1.x * v2.y - v1.y * v2.x;
        return make(x, y, z);
    }

    /**
     * Keeps only the component with the smallest nonzero absolute value, with its sign, and zeroes
     * the others. Ties go to x, then y, then z, e.g. (4, -1, 2) gives (0, -1, 0) and (2, 2, 5)
     * gives (2, 0, 0). The zero vector falls through to (0, 0, 0).
     */
    public static SGVector3 least_significant_basis_vector(SGVector3 v) {
        float a = Math.abs(v.x);
        float b = Math.abs(v.y);
        float c = Math.abs(v.z);

        if (a != 0 && a <= b && a <= c)
            return SGVector3.make(v.x, 0, 0);
        if (b != 0 && b <= a && b <= c)
            return SGVector3.make(0, v.y, 0);
        if (c != 0 && c <= a && c <= b)
            return SGVector3.make(0, 0, v.z);

        return SGVector3.make(0, 0, 0);
    }

    /**
     * Same pattern for the largest absolute value, keeping its sign: (1, -5, 3) gives (0, -5, 0),
     * ties prefer x then y, and the zero vector yields (0, 0, 0).
     */
    public static SGVector3 most_significant_basis_vector(SGVector3 v) {
        float a = Math.abs(v.x);
        float b = Math.abs(v.y);
        float c = Math.abs(v.z);

        if (a != 0 && b <= a && c <= a)
            return SGVector3.make(v.x, 0, 0);
        if (b != 0 && a <= b && c <= b)
            return SGVector3.make(0, v.y, 0);
        if (c != 0 && a <= c && b <= c)
            return SGVector3.make(0, 0, v.z);

        return SGVector3.make(0, 0, 0);
    }

    /**
     * Rotates in place about the x axis and leaves x alone. Both new values go into temporaries
     * first because each needs the old y and z. With 90 degrees, (0, 1, 0) becomes about (0, 0,
     * 1).
     */
    public void rotate_by_x(float angle_degrees) {
        float angle_rad = (float) Globals.DegreesToRadians(angle_degrees);
        float cos = (float) Math.cos(angle_rad);
        float sin = (float) Math.sin(angle_rad);

        float ty = this.y * cos - this.z * sin;
        float tz = this.z * cos + this.y * sin;

        this.y = ty;
        this.z = tz;
    }

    /**
     * Rotates in place about the y axis with tz = z cos + x sin, so 90 degrees takes (1, 0, 0) to
     * about (0, 0, 1); package-private, like rotate_by_z.
     */
    void rotate_by_y(float angle_degrees) {

        float angle_rad = (float) Globals.DegreesToRadians(angle_degrees);
        float cos = (float) Math.cos(angle_rad);
        float sin = (float) Math.sin(angle_rad);

        float tx = this.x * cos - this.z * sin;
        float tz = this.z * cos + this.x * sin;

        this.x = tx;
        this.z = tz;
    }

    /**
     * Rotates in place about the z axis; 90 degrees takes (1, 0, 0) to about (0, 1, 0).
     */
    void rotate_by_z(float angle_degrees) {
        float angle_rad = (float) Globals.DegreesToRadians(angle_degrees);
        float cos = (float) Math.cos(angle_rad);
        float sin = (float) Math.sin(angle_rad);

        float tx = this.x * cos - this.y * sin;
        float ty = this.y * cos + this.x * sin;

        this.x = tx;
        this.y = ty;
    }

    /**
     * Spherical to Cartesian with +z forward at azimuth 0 and elevation 0. Azimuth 90 gives (d, 0,
     * 0), elevation 90 gives (0, d, 0), and the result's length is the absolute value of distance.
     */
    public static SGVector3 create_by_azimuth_and_elevation(float distance, float azimuth_degrees, float elevation_degrees) {
        float elevation_rad = (float) Globals.DegreesToRadians(elevation_degrees);
        float elevation_cos = (float) Math.cos(elevation_rad);
        float elevation_sin = (float) Math.sin(elevation_rad);

        float azimuth_rad = (float) Globals.DegreesToRadians(azimuth_degrees);
        float azimuth_cos = (float) Math.cos(azimuth_rad);
        float azimuth_sin = (float) Math.sin(azimuth_rad);

        float x = distance * elevation_cos * azimuth_sin;
        float y = distance * elevation_sin;
        float z = distance * elevation_cos * azimuth_cos;
        return make(x, y, z);
    }

    /**
     * Turns this vector in place, first about the y axis by the azimuth and then about the x axis
     * by the elevation. The order matters because the elevation step works on the already turned
     * coordinates; swapping the steps generally gives a different vector.
     */
    public void rotate_to_azimuth_and_elevation(float azimuth_degrees, float elevation_degrees) {
        float azimuth_rad = (float) Globals.DegreesToRadians(azimuth_degrees);
        float azimuth_cos = (float) Math.cos(azimuth_rad);
        float azimuth_sin = (float) Math.sin(azimuth_rad);

        float elevation_rad = (float) Globals.DegreesToRadians(elevation_degrees);
        float elevation_cos = (float) Math.cos(elevation_rad);
        float elevation_sin = (float) Math.sin(elevation_rad);

        float px = this.x;
        float py = this.y;
        float pz = this.z;

        //=== azi === AZIMUTH
        float sx, sy, sz;
        sx = px * azimuth_cos - pz * azimuth_sin;
        sy = py;
        sz = pz * azimuth_cos + px * azimuth_sin;

        //=== elev === ELEVATION
        float ex, ey, ez;
        ex = sx;
        ey = sy * elevation_cos - sz * elevation_sin;
        ez = sy * elevation_sin + sz * elevation_cos;

        this.x = ex;
        this.y = ey;
        this.z = ez;
    }

    /**
     * True when z is below max_length, so any point with negative z passes too.
     */
    public boolean filter_point(float max_length) {
        return (this.z < max_length);
    }

    /**
     * Perspective projection at focus_length f: both branches work out to x*f/|z| and y*f/|z|, so
     * points with negative z are not mirrored. For example, f = 10 maps (2, 1, 4) and (2, 1, -4)
     * both to (5, 2.5). A z of 0 takes the second branch, and float division then gives infinite
     * or NaN coordinates.
     */
    public PointF point_to_2d(float focus_length) {

        PointF pnt = new PointF();

        if (this.z < 0) {
            pnt.x = -this.x * focus_length / this.z;

            pnt.y = -this.y * focus_length / this.z;
        } else {

            pnt.x = this.x * focus_length / this.z;
            pnt.y = this.y * focus_length / this.z;
        }

        return pnt;
    }

    //Vector Angle Between two vectors in degrees
    public static float angle_between_vectors(SGVector3 a, SGVector3 b) {
        // The cosine is the dot product over the product of the two lengths, and acos keeps the
        // result within 0 to 180, e.g. (1, 0, 0) and (0, 1, 0) give 90. A zero-length input makes
        // the ratio NaN.
        float ab = a.x * b.x + a.y * b.y + a.z * b.z;
        float square_a = (float) Math.sqrt(a.x * a.x + a.y * a.y + a.z * a.z);
        float square_b = (float) Math.sqrt(b.x * b.x + b.y * b.y + b.z * b.z);
        return (float) Globals.RadiansToDegrees((float) Math.acos(ab / (square_a * square_b)));
    }

    // Haversine central angle between two points, in degrees
    public static float angle_between_angular_vectors(float start_longitude_degreesrees, float start_latitude_degrees, float finish_longitude_degrees, float finish_latitude_degrees) {
        // Each point is given longitude first, then latitude, all in degrees. Example: from (0, 0)
        // to longitude 90 on the equator, a = sin^2(pi/4) = 0.5 and 2 atan2(sqrt 0.5, sqrt 0.5) =
        // pi/2, which returns 90.
        float startLat = (float) Globals.DegreesToRadians(start_latitude_degrees);
        float endLat = (float) Globals.DegreesToRadians(finish_latitude_degrees);
        float l1 = (float) Globals.DegreesToRadians(start_longitude_degreesrees);
        float l2 = (float) Globals.DegreesToRadians(finish_longitude_degrees);
        float degLat = endLat - startLat;
        float degLen = l2 - l1;
        double halfDegLat = degLat / 2.0;
        double halfDegLen = degLen / 2.0;
        // a is the haversine of the central angle and lies between 0 and 1; doubling atan2(sqrt a,
        // sqrt(1 - a)) turns it back into the angle itself.
        float a = (float) Math.sin(halfDegLat) * (float) Math.sin(halfDegLat) +
                (float) Math.cos(startLat) * (float) Math.cos(endLat) * (float) Math.sin(halfDegLen) * (float) Math.sin(halfDegLen);
        return (float) Globals.RadiansToDegrees(Math.atan2(Math.sqrt(a), Math.sqrt(1.0f - a)) * 2.0);
    }

    @Override
    public String toString() {
        // Space-separated components, e.g. "1.0 2.0 3.0".
        return x + " " + y + " " + z;
    }
}
