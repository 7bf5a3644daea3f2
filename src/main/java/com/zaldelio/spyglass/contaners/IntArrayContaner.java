/*
 * Mutable holder for an int array used as an output parameter.
 */
package com.zaldelio.spyglass.contaners;

public class IntArrayContaner {
    public int[] values;
    public IntArrayContaner() {values = null;}

    /**
     * Copies the array; values must be non-null because its length is read.
     */
    public IntArrayContaner(int [] values) {
        this.values = new int[values.length];
        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    public IntArrayContaner(IntArrayContaner other) {
        this(other.values);
    }
}
