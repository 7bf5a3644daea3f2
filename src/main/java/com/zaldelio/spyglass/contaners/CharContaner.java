/*
 * Mutable holder for one char, returned through a parameter; defaults to the zero char.
 */
package com.zaldelio.spyglass.contaners;

public class CharContaner {
    public char value;

    public CharContaner () {
        value = (char)0;
    }
    public CharContaner (char value) {
        this.value = value;
    }

    public CharContaner (CharContaner other) {
        this.value = other.value;
    }
}
