/*
 * Static float helpers that cut a value down to a 1/scale step and blend a sample x with a prior
 * value y by factors of 1/10.
 */
package com.zaldelio.spyglass;

public class fqf {
    public static final float X_HFQ = 10;
    public static float X_HFQ_FACTOR = 1 / X_HFQ;
    public static final float X_LFQ = 10;
    public static float X_LFQ_FACTOR = 1 / X_LFQ;
    public static final float X_LFP = 10;
    public static float X_LFP_FACTOR = 1 / X_LFP;

    /**
     * Floors, so 1.237 at scale 100 gives 1.23 but -1.231 gives -1.24.
     */
    public static float X_FQF_CUT(float x, float scale) {
        return (float) Math.floor(x * scale) / scale;
    }

    public static float X_LFQ_FILTER(float x, float y) {
        return y + X_LFQ_FACTOR * (x - y);
    }

    public static float X_HFQ_FILTER(float x, float y) {
        return (1.0f - X_HFQ_FACTOR) * y + (x - X_HFQ_FACTOR * x);
    }

    public static float X_LFP_FILTER(float x, float y) {
        return (1.0f - X_LFP_FACTOR) * y + X_LFP_FACTOR * x;
    }
}
