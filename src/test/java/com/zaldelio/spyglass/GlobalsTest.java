/*
 * Checks the mil conversion, 6400 mils to a full circle, and that Distance measures the gap
 * between two angles in radians the short way across ±π.
 */
package com.zaldelio.spyglass;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Checks the Globals angle helpers.
public class GlobalsTest {

    @Test
    public void milsAre6400ToTheCircle() {
        assertEquals(1600.0, Globals.DegreesToMils(90.0), 1e-9);
        assertEquals(180.0, Globals.MilsToDegrees(3200.0), 1e-9);
    }

    @Test
    public void distanceTakesTheShortWayRound() {
        // 3.1 and -3.1 are 2π - 6.2 ≈ 0.083 apart going round, not 6.2.
        assertEquals(2 * Math.PI - 6.2, Globals.Distance(3.1, -3.1), 1e-12);   // across the +-PI seam
        assertEquals(0.5, Globals.Distance(-0.25, 0.25), 1e-12);
    }
}
