/*
 * Mutable holder for one double that a method writes its result into.
 */
package com.zaldelio.spyglass.contaners;

public class DoubleContaner {
    public double value;

    public DoubleContaner () {
        value = 0.0;
    }

    public DoubleContaner (double value) {
        this.value = value;
    }
    public DoubleContaner (DoubleContaner other) {
        this.value = other.value;
    }
}
