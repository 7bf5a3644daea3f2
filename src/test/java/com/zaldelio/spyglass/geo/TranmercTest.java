/*
 * Tests the transverse Mercator converter. Set_Transverse_Mercator_Parameters stores the
 * projection that later convert calls use, so each test that calls tranmerc directly sets it
 * first. The utm calls are made without setting anything here. Error results are bit flags, so
 * several faults can come back OR'd together.
 */
package com.zaldelio.spyglass.geo;

import com.zaldelio.spyglass.contaners.CharContaner;
import com.zaldelio.spyglass.contaners.DoubleContaner;
import com.zaldelio.spyglass.contaners.LongContaner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Checks tranmerc directly and through utm against published coordinates.
public class TranmercTest {
    private final DoubleContaner e = new DoubleContaner(), n = new DoubleContaner();
    private final DoubleContaner lat = new DoubleContaner(), lon = new DoubleContaner();

    private static double rad(double d, double m, double s) { return Math.toRadians(d + m / 60.0 + s / 3600.0); }

    @Test
    public void osGuideWorkedExample() { // OSGB36 52 39 27.2531N 1 43 4.5177E -> E 651409.903 N 313177.270
        // The published British national grid parameters: the Airy 1830 ellipsoid, true origin 49N
        // 2W, false origin 400 km east and 100 km south, and its scale factor.
        tranmerc.Set_Transverse_Mercator_Parameters(6377563.396, 1 / 299.3249646, Math.toRadians(49), Math.toRadians(-2), 400000, -100000, 0.9996012717);
        assertEquals(0, tranmerc.Convert_Geodetic_To_Transverse_Mercator(rad(52, 39, 27.2531), rad(1, 43, 4.5177), e, n));
        assertEquals(651409.903, e.value, 0.002);
        assertEquals(313177.270, n.value, 0.002);
        assertEquals(0, tranmerc.Convert_Transverse_Mercator_To_Geodetic(651409.903, 313177.270, lat, lon));
        assertEquals(rad(52, 39, 27.2531), lat.value, 1e-9);
        assertEquals(rad(1, 43, 4.5177), lon.value, 1e-9);
    }

    @Test
    public void utmCnTower() { // 43 38 33.24N 79 23 13.7W -> 17N 630084 4833438
        LongContaner zone = new LongContaner();
        CharContaner hemi = new CharContaner();
        assertEquals(0, utm.Convert_Geodetic_To_UTM(rad(43, 38, 33.24), -rad(79, 23, 13.7), zone, hemi, e, n));
        assertEquals(17, zone.value);
        assertEquals('N', hemi.value);
        // The published figures are whole metres, so the easting and northing are floored before
        // comparing.
        assertEquals(630084, Math.floor(e.value), 0);
        assertEquals(4833438, Math.floor(n.value), 0);
        assertEquals(0, utm.Convert_UTM_To_Geodetic(17, 'N', e.value, n.value, lat, lon));
        assertEquals(-rad(79, 23, 13.7), lon.value, 1e-9);   // back in -PI..PI (utm nudges west by 1e-10)
        assertEquals(rad(43, 38, 33.24), lat.value, 1e-10);
    }

    @Test
    public void roundTripsAcrossAZoneAndBothHemispheres() {
        // WGS84 with a central meridian of 357°, that is 3°W, and a 10,000 km false northing so
        // southern northings stay positive.
        tranmerc.Set_Transverse_Mercator_Parameters(6378137, 1 / 298.257223563, 0, Math.toRadians(357), 500000, 10000000, 0.9996);
        for (double p = -80; p <= 84; p += 8)
            for (double l = -4; l <= 2; l += 1) {
                double lo = Math.toRadians(357 + l);   // western longitudes in the 0..2PI form
                tranmerc.Convert_Geodetic_To_Transverse_Mercator(Math.toRadians(p), lo, e, n);
                tranmerc.Convert_Transverse_Mercator_To_Geodetic(e.value, n.value, lat, lon);
                assertEquals(Math.toRadians(p), lat.value, 1e-10);
                // The output longitude is in -PI..PI: an input of 353° must come back as 353 - 360
                // = -7°.
                assertEquals(lo - 2 * Math.PI, lon.value, 1e-10);
            }
    }

    @Test
    public void errorBits() {
        tranmerc.Set_Transverse_Mercator_Parameters(6378137, 1 / 298.257223563, 0, Math.toRadians(3), 500000, 0, 0.9996);
        // 2.0 rad is beyond a quarter turn, so it cannot be a latitude.
        assertEquals(tranmerc.TRANMERC_LAT_ERROR, tranmerc.Convert_Geodetic_To_Transverse_Mercator(2.0, 0.0, e, n));
        assertEquals(tranmerc.TRANMERC_LON_ERROR, tranmerc.Convert_Geodetic_To_Transverse_Mercator(0.0, 7.0, e, n));
        // Northings of 10,100 km lie outside the accepted range when the false northing is 0.
        assertEquals(tranmerc.TRANMERC_NORTHING_ERROR, tranmerc.Convert_Transverse_Mercator_To_Geodetic(500000, 10100000, lat, lon));
        assertEquals(tranmerc.TRANMERC_EASTING_ERROR, tranmerc.Convert_Transverse_Mercator_To_Geodetic(30000000, 0, lat, lon));
        // A zero semi-major axis and a scale of 5 are both invalid, and both flags must be set in
        // one result.
        assertEquals(tranmerc.TRANMERC_SCALE_FACTOR_ERROR | tranmerc.TRANMERC_A_ERROR,
                tranmerc.Set_Transverse_Mercator_Parameters(0, 1 / 298.257223563, 0, 0, 0, 0, 5.0));
    }
}
