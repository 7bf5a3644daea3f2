/*
 * Tests the mgrs converter in both directions. Convert_Geodetic_To_MGRS takes latitude and
 * longitude in radians plus a digit count from 0 to 5, writes the reference into s and returns 0
 * or an error code. Convert_MGRS_To_Geodetic parses a reference back into lat and lon in radians.
 * The tests use the CN Tower, points on even and southern zones, and a world grid. The holder
 * fields are shared and overwritten by each call.
 */
package com.zaldelio.spyglass.geo;

import com.zaldelio.spyglass.Globals;
import com.zaldelio.spyglass.contaners.DoubleContaner;
import com.zaldelio.spyglass.contaners.StringContaner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

// Checks MGRS lettering and parsing on the CN Tower (UTM 17T 630084 4833438) and other points.
public class MgrsTest {
    private final StringContaner s = new StringContaner();
    private final DoubleContaner lat = new DoubleContaner(), lon = new DoubleContaner();
    /**
     * Degrees, minutes and seconds turned into radians; the west longitude is made negative.
     */
    private static final double CN_LAT = Math.toRadians(43 + 38 / 60.0 + 33.24 / 3600), CN_LON = -Math.toRadians(79 + 23 / 60.0 + 13.7 / 3600);

    @Test
    public void geodeticToMgrsTruncatesToPrecision() {
        assertEquals(0, mgrs.Convert_Geodetic_To_MGRS(CN_LAT, CN_LON, 5, s));
        // Five digits each for easting and northing, that is 1 m squares.
        assertEquals("17TPJ3008433438", s.value);
        mgrs.Convert_Geodetic_To_MGRS(CN_LAT, CN_LON, 2, s);
        // With 2 digits, easting 30084 and northing 33438 become 30 and 33: the digits are cut
        // off, not rounded.
        assertEquals("17TPJ3033", s.value);
        mgrs.Convert_Geodetic_To_MGRS(CN_LAT, CN_LON, 0, s);
        assertEquals("17TPJ", s.value);
    }

    @Test
    public void evenZonesShiftRowsAndSouthUsesItsBands() {
        mgrs.Convert_Geodetic_To_MGRS(Math.toRadians(38.8895), Math.toRadians(-77.0353), 0, s);   // Washington Monument
        assertEquals("18SUJ", s.value);
        mgrs.Convert_Geodetic_To_MGRS(Math.toRadians(84.0), Math.toRadians(10.0), 0, s);
        assertEquals("33XVP", s.value);
        mgrs.Convert_Geodetic_To_MGRS(Math.toRadians(-33.8568), Math.toRadians(151.2153), 0, s);
        assertEquals("56HLH", s.value);
    }

    @Test
    public void mgrsToGeodeticAnyCaseAndSpacing() {
        assertEquals(0, mgrs.Convert_MGRS_To_Geodetic("17TPJ3008433438", lat, lon));
        // A tolerance of 2e-7 rad is about 1.3 m on the ground.
        assertEquals(CN_LAT, lat.value, 2e-7);   // within the 1 m square
        assertEquals(CN_LON, lon.value, 2e-7);
        assertEquals(0, mgrs.Convert_MGRS_To_Geodetic(" 17t pj 30084 33438 ", lat, lon));
        assertEquals(CN_LAT, lat.value, 2e-7);
        // A 1 km reference decodes to a point about 500 m from the tower, hence the looser 2e-4
        // rad, about 1.3 km.
        assertEquals(0, mgrs.Convert_MGRS_To_Geodetic("17TPJ3033", lat, lon));   // centre of the 1 km square
        assertEquals(CN_LAT, lat.value, 2e-4);
    }

    @Test
    public void roundTripsAroundTheWorld() {
        // Latitudes run from -80 to 84, the span the converter accepts, in 3.7 degree steps;
        // longitudes run in 7.3 degree steps.
        for (double p = -80; p <= 84; p += 3.7)
            for (double l = -180; l < 180; l += 7.3) {
                assertEquals(0, mgrs.Convert_Geodetic_To_MGRS(Math.toRadians(p), Math.toRadians(l), 5, s));
                assertEquals(s.value, 0, mgrs.Convert_MGRS_To_Geodetic(s.value, lat, lon));
                assertEquals(s.value, Math.toRadians(p), lat.value, 3e-7);
                // Multiplying by cos(lat) turns the longitude error into an east-west ground
                // error, so grid points near 84° are not held to a tighter tolerance than those at
                // the equator.
                assertEquals(s.value, 0, Globals.Distance(Math.toRadians(l), lon.value) * Math.cos(lat.value), 3e-7);
            }
    }

    @Test
    public void readingAndWritingAgainKeepsTheReference() {
        String[] refs = {"45SYD326616", "33XWG1234567890", "23CNP48524659", "20GQQ1762174391", "56HLH"};
        for (String ref : refs) {
            assertEquals(0, mgrs.Convert_MGRS_To_Geodetic(ref, lat, lon));
            // The precision comes from the digit count: "45SYD326616" has 11 characters, so (11 -
            // 5) / 2 = 3 digits per axis.
            assertEquals(0, mgrs.Convert_Geodetic_To_MGRS(lat.value, lon.value, (ref.length() - 5) / 2, s));
            assertEquals(ref, s.value);
        }
    }

    @Test
    public void badStringsAndPolarAreasAreRejected() {
        // Wrong digit counts, zone 61, the letter I, letters outside the grid, a stray letter
        // among the digits, an empty string and a missing zone must all fail.
        for (String bad : new String[]{"17TPJ300843343", "17TPJ30084334381", "61TPJ", "17IPJ", "17TIJ", "17TAJ", "17ZPJ", "17TPJ3008X", "", "TPJ"})
            assertNotEquals(bad, 0, mgrs.Convert_MGRS_To_Geodetic(bad, lat, lon));
        // A parse failure gives this specific code, not just any nonzero value.
        assertEquals(mgrs.MGRS_STRING_ERROR, mgrs.Convert_MGRS_To_Geodetic("17TPA", lat, lon));   // square far outside band T
        assertEquals(mgrs.MGRS_LAT_ERROR, mgrs.Convert_Geodetic_To_MGRS(Math.toRadians(85), 0, 5, s));
        assertEquals(mgrs.MGRS_LAT_ERROR, mgrs.Convert_Geodetic_To_MGRS(Math.toRadians(-81), 0, 5, s));
        // Precision 6 is one more than the 5 digits a reference can carry.
        assertEquals(mgrs.MGRS_PRECISION_ERROR, mgrs.Convert_Geodetic_To_MGRS(0, 0, 6, s));
    }
}
