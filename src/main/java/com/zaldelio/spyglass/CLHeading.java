/*
 * Plain holder of heading, declination, accuracy and x, y, z values, with no behavior.
 */
package com.zaldelio.spyglass;

public class CLHeading {
    public double trueHeading;
    public double magneticHeading;
    public double declination;
    public int headingAccuracy;

    public double x, y, z;
}
