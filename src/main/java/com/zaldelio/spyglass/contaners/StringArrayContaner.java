/*
 * Mutable holder for a String array used as an output parameter.
 */
package com.zaldelio.spyglass.contaners;

public class StringArrayContaner {
    public String [] values;
    public StringArrayContaner() {values = null;}

    /**
     * Copies only the array; the String elements themselves are shared.
     */
    public StringArrayContaner(String [] values) {
        this.values = new String[values.length];
        System.arraycopy(values, 0, this.values, 0, values.length);
    }
    public StringArrayContaner(StringArrayContaner other) {
        this(other.values);
    }
}
