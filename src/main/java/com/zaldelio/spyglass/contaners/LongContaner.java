/*
 * Mutable holder for one long, written as an output value; defaults to 0.
 */
package com.zaldelio.spyglass.contaners;

public class LongContaner {
    public long value;

    public LongContaner () {
        value = 0;
    }

    public LongContaner (long value) {
        this.value = value;
    }
    public LongContaner (LongContaner other) {
        this.value = other.value;
    }
}
