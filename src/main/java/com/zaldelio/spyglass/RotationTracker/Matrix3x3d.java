/*
 * Keeps a 3x3 matrix of doubles in one nine-entry array at index 3*row+col. Every method either
 * changes this matrix in place or writes into a matrix the caller passes in, so none of them
 * allocates. Callers can therefore reuse their own instances from step to step.
 */
package com.zaldelio.spyglass.RotationTracker;

// Row-major double 3x3 matrix for the orientation maths.
public class Matrix3x3d
{
    private final double[] m = new double[9];

    public Matrix3x3d() {}

    public Matrix3x3d(double m00, double m01, double m02, double m10, double m11, double m12, double m20, double m21, double m22) {
        m[0] = m00; m[1] = m01; m[2] = m02;
        m[3] = m10; m[4] = m11; m[5] = m12;
        m[6] = m20; m[7] = m21; m[8] = m22;
    }

    /**
     * Row and column must each be 0..2 for the index 3*row+col to mean that cell; for example,
     * get(1,2) reads m[5].
     */
    public double get(int row, int col) { return m[3 * row + col]; }

    public void set(int row, int col, double v) { m[3 * row + col] = v; }

    public void setZero() { java.util.Arrays.fill(m, 0); }

    /**
     * Only the three diagonal cells change and the other six keep their values, which is why
     * setIdentity zeroes the array first.
     */
    public void setSameDiagonal(double d) { m[0] = m[4] = m[8] = d; }

    public void setIdentity() { setZero(); setSameDiagonal(1); }

    public void set(Matrix3x3d a) { System.arraycopy(a.m, 0, m, 0, 9); }

    // upper-left 3x3 of a 4x4 row-major array (stride 4)
    public void set(float[] a) {
        // This reads a[0..2], a[4..6] and a[8..10] and skips the fourth column and row, so the
        // array needs at least 11 entries.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) m[3 * r + c] = a[4 * r + c];
    }

    public void scale(double s) { for (int i = 0; i < 9; i++) m[i] *= s; }

    public void plusEquals(Matrix3x3d a) { for (int i = 0; i < 9; i++) m[i] += a.m[i]; }

    /**
     * out must be a separate matrix, because in place the loop would overwrite m[3] with m[1]
     * before reading m[3] back for cell (0,1).
     */
    public void transpose(Matrix3x3d out) {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) out.m[3 * c + r] = m[3 * r + c];
    }

    // out = a * b; out must be neither a nor b
    public static void mult(Matrix3x3d a, Matrix3x3d b, Matrix3x3d out) {
        // Each cell is row r of a dotted with column c of b; for example, out(1,2) = a.m[3]*b.m[2]
        // + a.m[4]*b.m[5] + a.m[5]*b.m[8].
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                out.m[3 * r + c] = a.m[3 * r] * b.m[c] + a.m[3 * r + 1] * b.m[3 + c] + a.m[3 * r + 2] * b.m[6 + c];
    }
}
