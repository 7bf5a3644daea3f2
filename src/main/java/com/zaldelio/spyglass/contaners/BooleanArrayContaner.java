/*
 * Mutable holder for a boolean array, used as an output parameter.
 */
package com.zaldelio.spyglass.contaners;

public class BooleanArrayContaner {
    public boolean[] values;

    public BooleanArrayContaner() {values = null;}
    /**
     * Copies the array, so later edits to the source don't show here; values must be non-null.
     */
    public BooleanArrayContaner(boolean [] values) {
        this.values = new boolean[values.length];
        System.arraycopy(values, 0, this.values, 0, values.length);
    }
    public BooleanArrayContaner(BooleanArrayContaner other) {
        this(other.values);
    }
}
