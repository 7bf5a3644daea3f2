/*
 * A float 3x3 matrix with named cells. Both static operations return a new matrix and leave their
 * arguments untouched. mulm3 multiplies in double precision and rounds each cell to float only
 * once, at the end.
 */
package com.zaldelio.spyglass;

import com.zaldelio.spyglass.RotationTracker.Matrix3x3d;

// Float 3x3 matrix, m<row><column>, used with SGVector3 for the attitude and its calibration.
public class SGMatrix3 {
    public float m11, m12, m13;
    public float m21, m22, m23;
    public float m31, m32, m33;

    /**
     * A new SGMatrix3 starts with every cell at zero by field default, so setting the diagonal
     * alone is enough to give the identity.
     */
    public static SGMatrix3 identity() {
        SGMatrix3 r = new SGMatrix3();
        r.m11 = r.m22 = r.m33 = 1.0f;
        return r;
    }

    // a * b
    public static SGMatrix3 mulm3(Matrix3x3d a, SGMatrix3 b) {
        // r(i,j) is row i of a times column j of b; for example, r.m12 = a(0,0)*b.m12 +
        // a(0,1)*b.m22 + a(0,2)*b.m32.
        SGMatrix3 r = new SGMatrix3();
        r.m11 = (float) (a.get(0, 0) * b.m11 + a.get(0, 1) * b.m21 + a.get(0, 2) * b.m31);
        r.m12 = (float) (a.get(0, 0) * b.m12 + a.get(0, 1) * b.m22 + a.get(0, 2) * b.m32);
        r.m13 = (float) (a.get(0, 0) * b.m13 + a.get(0, 1) * b.m23 + a.get(0, 2) * b.m33);
        r.m21 = (float) (a.get(1, 0) * b.m11 + a.get(1, 1) * b.m21 + a.get(1, 2) * b.m31);
        r.m22 = (float) (a.get(1, 0) * b.m12 + a.get(1, 1) * b.m22 + a.get(1, 2) * b.m32);
        r.m23 = (float) (a.get(1, 0) * b.m13 + a.get(1, 1) * b.m23 + a.get(1, 2) * b.m33);
        r.m31 = (float) (a.get(2, 0) * b.m11 + a.get(2, 1) * b.m21 + a.get(2, 2) * b.m31);
        r.m32 = (float) (a.get(2, 0) * b.m12 + a.get(2, 1) * b.m22 + a.get(2, 2) * b.m32);
        r.m33 = (float) (a.get(2, 0) * b.m13 + a.get(2, 1) * b.m23 + a.get(2, 2) * b.m33);
        return r;
    }

    /**
     * The result is a fresh object, so the caller's matrix stays as it was.
     */
    public static SGMatrix3 transpose(SGMatrix3 m) {
        SGMatrix3 r = new SGMatrix3();
        r.m11 = m.m11; r.m12 = m.m21; r.m13 = m.m31;
        r.m21 = m.m12; r.m22 = m.m22; r.m23 = m.m32;
        r.m31 = m.m13; r.m32 = m.m23; r.m33 = m.m33;
        return r;
    }
}
