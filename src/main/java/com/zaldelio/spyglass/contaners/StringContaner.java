/*
 * Mutable holder for one String that a method can set as output; defaults to null.
 */
package com.zaldelio.spyglass.contaners;

public class StringContaner {
    public String value;

    public StringContaner() {value = null;}

    public StringContaner(String value) {
        this.value = value;
    }
    public StringContaner(StringContaner other) {
        value = other.value;
    }

}
