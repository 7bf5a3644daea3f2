/*
 * Integer codes for map styles: Original 0, NightMode 1, BlackAndWhite 2 and Undefined -1.
 */
package com.zaldelio.spyglass;

public class XMapTypeOXM {
    public static final int Original = 0;
    public static final int NightMode = 1;
    public static final int BlackAndWhite = 2;
    public static final int Undefined = -1;
}
