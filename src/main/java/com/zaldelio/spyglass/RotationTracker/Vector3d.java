/*
 * Three public double fields that callers read and write directly. The setters overwrite the
 * vector in place, and scale returns this so calls can chain.
 */
package com.zaldelio.spyglass.RotationTracker;

// Mutable double 3-vector for the orientation maths.
public class Vector3d
{
    public double x;
    public double y;
    public double z;

    public Vector3d() {}

    public Vector3d(double x, double y, double z) { set(x, y, z); }

    public Vector3d(float[] v) { set(v); }

    public void set(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    /**
     * Takes v[0..2], so the array needs at least three entries; anything beyond them is ignored.
     */
    public Vector3d set(float[] v) { set(v[0], v[1], v[2]); return this; }

    public void set(Vector3d v) { set(v.x, v.y, v.z); }

    public void setZero() { set(0, 0, 0); }

    public Vector3d scale(double s) { x *= s; y *= s; z *= s; return this; }

    // a zero vector gives NaN components
    public void normalize() { scale(1.0 / Math.sqrt(x * x + y * y + z * z)); }

    /**
     * All three differences are evaluated before out changes, so out may be a or b.
     */
    public static void sub(Vector3d a, Vector3d b, Vector3d out) { out.set(a.x - b.x, a.y - b.y, a.z - b.z); }
}
