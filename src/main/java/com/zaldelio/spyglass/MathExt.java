/*
 * Angle and range helpers: a truncating remainder, table-based sine and cosine on degrees,
 * clamping, and one-step wraps into [0, 360] and [-180, 180].
 */
package com.zaldelio.spyglass;

public class MathExt {
    private static float[] sins = null;
    private static float[] coss = null;
    
    /**
     * A NaN divisor returns v and a zero divisor returns 0; the remainder truncates toward zero,
     * so its sign follows v: mod(-370, 360) is -10.
     */
    public static double mod(double v, double divisor) {
        if (Double.isNaN(divisor)) {
            return v;
        } else if (divisor == 0) {
            return 0;
        } else {
            return v - divisor * (long) (v / divisor);
        }
    }

    /**
     * Builds a 360-entry table in whole degrees on first use, then interpolates linearly between
     * neighbors, wrapping 359 to 0; negative angles are raised by 360 first. cos works the same
     * way.
     */
    public static float sin(float alpha) {
        if (sins == null) {
            sins = new float[360];
            for (int i = 0; i < 360; i++) {
                sins[i] = (float) Math.sin(Math.toRadians(i));
            }
        }
        while (alpha < 0)
            alpha += 360;
        int k1 = (int) alpha;
        int k2 = k1 % 360;
        int k3 = k2 < 359 ? k2 + 1 : 0;
        float resultSin = sins[k2];
        resultSin += (sins[k3] - sins[k2]) * (alpha - k1);
        return resultSin;
    }

    public static float cos(float alpha) {
        if (coss == null) {
            coss = new float[360];
            for (int i = 0; i < 360; i++) {
                coss[i] = (float) Math.cos(Math.toRadians(i));
            }
        }
        while (alpha < 0)
            alpha += 360;
        int k1 = (int) alpha;
        int k2 = k1 % 360;
        int k3 = k2 < 359 ? k2 + 1 : 0;
        float resultCos = coss[k2];
        resultCos += (coss[k3] - coss[k2]) * (alpha - k1);
        return resultCos;
    }

    public static float clamp(float index, float lo, float hi) {
        return Math.max(lo, Math.min(hi, index));
    }

    public static double clamp(double index, double lo, double hi) {
        return Math.max(lo, Math.min(hi, index));
    }

    /**
     * Shifts by 360 at most once, so only inputs within [-360, 720] land in [0, 360], and 360
     * itself stays 360.
     */
    public static double mod360(double angle) {
        if (angle < 0) {
            angle += 360.0;
        } else if (angle > 360.0) {
            angle -= 360.0;
        }
        return angle;
    }

    public static double pm180(double angle) {
        if (angle < -180.0) {
            angle += 360.0;
        } else if (angle > 180.0) {
            angle -= 360.0;
        }
        return angle;
    }
}
