package com.zaldelio.spyglass.RotationTracker;

// SO(3) helpers: exponential map and conversion to and from Android's 4x4 rotation array.
public class So3Util
{
    // Rodrigues: out = exp([mu]x), a rotation by |mu| radians about mu
    public static void sO3FromMu(Vector3d mu, Matrix3x3d out) {
        double th2 = mu.x * mu.x + mu.y * mu.y + mu.z * mu.z, th = Math.sqrt(th2);
        // sin(th)/th and (1-cos(th))/th^2, by their series near zero
        double a = th < 1e-4 ? 1 - th2 / 6 : Math.sin(th) / th;
        double b = th < 1e-4 ? 0.5 - th2 / 24 : (1 - Math.cos(th)) / th2;
        out.set(0, 0, 1 - b * (mu.y * mu.y + mu.z * mu.z));
        out.set(1, 1, 1 - b * (mu.x * mu.x + mu.z * mu.z));
        out.set(2, 2, 1 - b * (mu.x * mu.x + mu.y * mu.y));
        out.set(0, 1, b * mu.x * mu.y - a * mu.z);
        out.set(1, 0, b * mu.x * mu.y + a * mu.z);
        out.set(0, 2, b * mu.x * mu.z + a * mu.y);
        out.set(2, 0, b * mu.x * mu.z - a * mu.y);
        out.set(1, 2, b * mu.y * mu.z - a * mu.x);
        out.set(2, 1, b * mu.y * mu.z + a * mu.x);
    }

    // The array is Android's R (device to world, 4x4 row-major); so3 is its transpose, sensor from world.
    public static void so3ToArray(Matrix3x3d so3, float[] a) {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) a[4 * r + c] = (float) so3.get(c, r);
        a[3] = a[7] = a[11] = a[12] = a[13] = a[14] = 0;
        a[15] = 1;
    }

    public static void so3FromArray(float[] a, Matrix3x3d so3) {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) so3.set(c, r, a[4 * r + c]);
    }
}
