/*
 * Checks rotation helpers against hand-worked matrices, and the gyroscope bias estimator against
 * 10 s of synthetic 100 Hz readings from a seeded generator, so each run sees the same samples.
 */
package com.zaldelio.spyglass.RotationTracker;

import org.junit.Test;

import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

// Plain JUnit checks of So3Util, Matrix3x3d and GyroscopeBiasEstimator.
public class OrientationMathTest {

    @Test
    public void sO3FromMuRotatesAboutMu() { // 90 degrees about z turns x into y
        Matrix3x3d r = new Matrix3x3d();
        // An axis-angle vector along z with length π/2 is a quarter turn about z: cos 90° = 0 on
        // the diagonal, sin 90° = 1 at (1, 0) and -1 at (0, 1).
        So3Util.sO3FromMu(new Vector3d(0, 0, Math.PI / 2), r);
        assertEquals(0, r.get(0, 0), 1e-12);
        assertEquals(1, r.get(1, 0), 1e-12);
        assertEquals(-1, r.get(0, 1), 1e-12);
        assertEquals(1, r.get(2, 2), 1e-12);
    }

    @Test
    public void so3ArrayIsTransposeOfStride4ArrayAndRoundTrips() {
        // A quarter turn about z stored with a row stride of 4; So3Util reads it as the transpose
        // of what Matrix3x3d.set reads.
        float[] a = {0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        Matrix3x3d m = new Matrix3x3d(), direct = new Matrix3x3d();
        So3Util.so3FromArray(a, m);
        direct.set(a);
        assertEquals(direct.get(0, 1), m.get(1, 0), 0);
        assertEquals(direct.get(1, 0), m.get(0, 1), 0);
        float[] back = new float[16];
        So3Util.so3ToArray(m, back);
        // Writing back must rebuild the same 16 values exactly.
        assertArrayEquals(a, back, 0);
    }

    private static Vector3d feed(GyroscopeBiasEstimator e, double wobble, Vector3d offset) {
        // A fixed seed makes the noise the same on every run.
        Random rnd = new Random(1);
        for (int i = 1; i <= 1000; i++) { // 10 s at 100 Hz
            // Sample i is at i * 10 ms, written in nanoseconds.
            long ns = i * 10000000L;
            // Gravity along z with small noise: the device lies still.
            e.processAccelerometer(new Vector3d(0.02 * rnd.nextGaussian(), 0.02 * rnd.nextGaussian(), 9.81), ns);
            // The wobble is added to x and taken from z, so with wobble 0 only the constant offset
            // and noise remain.
            double w = wobble * Math.sin(i * 0.05);
            e.processGyroscope(new Vector3d(offset.x + w + 0.002 * rnd.nextGaussian(), offset.y + 0.002 * rnd.nextGaussian(), offset.z - w), ns);
        }
        Vector3d bias = new Vector3d();
        e.getGyroBias(bias);
        return bias;
    }

    @Test
    public void biasSettlesOnConstantOffsetWhileStill() {
        // Still device, steady offset: after 10 s the estimate is within 1e-3 of the offset on
        // each axis.
        Vector3d bias = feed(new GyroscopeBiasEstimator(), 0, new Vector3d(0.01, -0.02, 0.005));
        assertEquals(0.01, bias.x, 1e-3);
        assertEquals(-0.02, bias.y, 1e-3);
        assertEquals(0.005, bias.z, 1e-3);
    }

    @Test
    public void biasStaysZeroWhileTurningAndAfterReset() {
        GyroscopeBiasEstimator e = new GyroscopeBiasEstimator();
        // With 1 rad/s of wobble, the y estimate is still exactly 0 after 10 s.
        assertEquals(0, feed(e, 1.0, new Vector3d(0.01, -0.02, 0.005)).y, 0);
        feed(e, 0, new Vector3d(0.01, -0.02, 0.005));
        e.reset();
        // Presetting 1s shows that getGyroBias really wrote the zero after reset.
        Vector3d bias = new Vector3d(1, 1, 1);
        e.getGyroBias(bias);
        assertEquals(0, bias.x, 0);
    }
}
