/*
 * Checks the astro routines by chaining them as the star pipeline does: a catalogue position is
 * moved by proper motion and precession, corrected for nutation and aberration, then turned into
 * azimuth and altitude for an observer. Other tests compare the sun, moon and horizontal results
 * with fixed expected values within small tolerances, and round-trip the h-m-s and d-m-s text
 * forms. Results come back through DoubleContaner out-parameters, so the four shared holders are
 * overwritten by each call that is given them.
 */
package com.zaldelio.spyglass;

import com.zaldelio.spyglass.contaners.DoubleContaner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Checks astro against Meeus' worked examples and the app's star pipeline.
public class AstroTest {
    /**
     * Shared out-parameters: each astro call writes its results into the holders passed to it, so
     * a value must be read before the next call reuses that holder.
     */
    private final DoubleContaner a = new DoubleContaner(), b = new DoubleContaner(), c = new DoubleContaner(), d = new DoubleContaner();

    @Test
    public void polarisAltitudeIsObserverLatitude() {
        // t is the century count the precession, nutation and aberration calls take, while days
        // itself goes to astro_equatorial_to_horizontal.
        double days = 9131.5, t = astro.astro_julian_centuries(days); // 2025-01-01 0h UT
        double eps = astro.astro_mean_ecliptic_obliquity_since_j2000(t);
        DoubleContaner dPsi = new DoubleContaner(), dEps = new DoubleContaner();
        astro.astro_nutation_in_longitude_and_obliquity_since_j2000(t, dPsi, dEps);
        // The moved position lands in a and b and is passed straight back in as the input of
        // precession, which writes its result to the same pair.
        astro.astro_apply_equatorial_proper_motion_since_j2000(t, 37.954515416666666, 89.26410944444444, 1.2283333333333333e-05, -3.263888888888889e-06, a, b);
        astro.astro_apply_equatorial_precession_since_j2000(t, a.value, b.value, a, b);
        // The nutation offsets in c and d are added into ra and dec now, because the aberration
        // call below overwrites c and d with its own offsets.
        astro.astro_nutation_in_right_ascension_and_declination_since_j2000(eps, dEps.value, dPsi.value, a.value, b.value, c, d);
        double ra = a.value + c.value, dec = b.value + d.value;
        astro.astro_equatorial_aberration_since_j2000(t, eps, a.value, b.value, c, d);
        astro.astro_equatorial_to_horizontal(days, dPsi.value, eps + dEps.value, ra + c.value, dec + d.value, 48.85, 2.35, a, b);
        // Polaris lies within about a degree of the pole, so its altitude is the latitude and its
        // azimuth is near north; azimuths above 180 are folded to negative so a reading just under
        // 360 compares with 0.
        assertEquals(48.85, b.value, 1.0);
        assertEquals(0.0, a.value > 180 ? a.value - 360 : a.value, 1.5);
    }

    @Test
    public void sunMatchesMeeusExample25a() { // 1992 Oct 13.0 TD: α 198.38083, δ -7.78507
        double t = astro.astro_julian_centuries(-2636.5);
        astro.astro_sun_ecliptic_coordinates(t, a, b);
        assertEquals(199.90988, a.value, 1e-4);
        double eps = astro.astro_mean_ecliptic_obliquity_since_j2000(t);
        astro.astro_ecliptic_aberration_since_j2000(t, eps, a.value, b.value, c, d);
        double lon = a.value + c.value;
        astro.astro_nutation_in_longitude_and_obliquity_since_j2000(t, c, d);
        // The apparent position uses the true obliquity (mean plus nutation in obliquity) and the
        // longitude with both aberration and nutation in longitude added.
        astro.astro_ecliptic_to_equatorial(eps + d.value, lon + c.value, b.value, a, b);
        assertEquals(198.38083, a.value, 2e-3);
        assertEquals(-7.78507, b.value, 2e-3);
    }

    @Test
    public void moonMatchesMeeusExample47a() { // 1992 Apr 12.0 TD
        astro.astro_moon_ecliptic_coordinates(astro.astro_julian_centuries(-2820.5), a, b);
        assertEquals(133.162655, a.value, 0.02);
        assertEquals(-3.229126, b.value, 0.02);
    }

    @Test
    public void horizontalMatchesMeeusExample13b() { // Venus from Washington, 1987 Apr 10 19:21 UT
        astro.astro_equatorial_to_horizontal(-4648.69375, -3.788 / 3600, 23.443569, 347.3193375, -6.719892, 38.921389, -77.065556, a, b);
        // The reference azimuth is measured from the south; adding 180 gives the azimuth from
        // north that this routine returns.
        assertEquals(68.0337 + 180, a.value, 1e-3);
        assertEquals(15.1249, b.value, 1e-3);
    }

    @Test
    public void hmsAndDmsTextRoundTrip() {
        assertEquals("02h31m49.08s", astro.astro_degrees_to_hms(37.954515416666666));
        assertEquals("+89°15'50.8\"", astro.astro_degrees_to_dms(89.26410944444444));
        assertEquals("-7°47'06.3\"", astro.astro_degrees_to_dms(-7.78507));
        assertEquals(37.954515, astro.astro_parse_hms("02h31m49.08s"), 1e-4);
        assertEquals(-7.78507, astro.astro_parse_dms("-7°47'06.3\""), 1e-4);
        assertEquals(89.26411, astro.astro_parse_dms("+89d15m50.8s"), 1e-4);
        // String.format gives -11.75000 here: plain signed decimal text with no h/m/s or d/m/s
        // marks must parse as decimal degrees.
        assertEquals(-11.75, astro.astro_parse_dms(String.format(java.util.Locale.US, "%8.5f", -11.75)), 1e-9);
    }

    @Test
    public void badTextGivesOutOfRangeSentinel() {
        // Unparseable or empty text yields -1e10, which no real angle can equal, so the result can
        // be told apart from a parsed value.
        assertEquals(-1e10, astro.astro_parse_hms("abc"), 0);
        assertEquals(-1e10, astro.astro_parse_dms(""), 0);
    }
}
