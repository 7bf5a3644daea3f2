package com.zaldelio.spyglass.geo;

import com.zaldelio.spyglass.contaners.DoubleContaner;
import com.zaldelio.spyglass.contaners.StringContaner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Checks osng with its data classes on the OS guide's worked example and the Greenwich meridian.
public class OsngTest {
    private final DoubleContaner a = new DoubleContaner(), b = new DoubleContaner();
    private static final double LAT = 52 + 39 / 60.0 + 27.2531 / 3600, LON = 1 + 43 / 60.0 + 4.5177 / 3600;

    @Test
    public void osGuideExampleBothWays() { // OSGB36 52 39 27.2531N 1 43 4.5177E = E 651409.903 N 313177.270 (TG)
        osng.osng_convert_ll_to_osng(LAT, LON, a, b);
        assertEquals(651409.903, a.value, 0.01);
        assertEquals(313177.270, b.value, 0.01);
        StringContaner s = new StringContaner();
        assertEquals(0, osng.osng_convert_osng_to_string(a.value, b.value, s));
        assertEquals("TG 51410 13177", s.value);
        assertEquals(0, osng.osng_convert_osng_sq_to_ll('T', 'G', 51409.903, 13177.270, a, b));
        assertEquals(LAT, a.value, 1e-7);
        assertEquals(LON, b.value, 1e-7);
    }

    @Test
    public void greenwichMeridianIs102mWestOfWgs84Zero() {
        osng.osng_convert_osgb36_to_wgs84(51.4778, 0.0, a, b);
        assertEquals(-0.00147, b.value, 2e-4);   // Helmert set and OSGB36 meridian good to ~10 m
        osng.osng_convert_wgs84_to_osgb36(a.value, b.value, a, b);
        assertEquals(51.4778, a.value, 1e-6);
        assertEquals(0.0, b.value, 1e-6);
    }
}
