/*
 * Mutable holder for one int; the third constructor takes a CharContaner's char as its numeric
 * code.
 */
package com.zaldelio.spyglass.contaners;

public class IntContaner {
    public int value;

    public IntContaner () {
        value = 0;
    }

    public IntContaner(int value) {
        this.value = value;
    }
    public IntContaner(CharContaner other) {
        this.value = other.value;
    }
}
