/*
 * Pins the gps helpers to known values: great-circle and rhumb distances and bearings, the direct
 * problem, elevation angles, text and grid coordinate formats and their parsing, compass points
 * and distance units. Formats are chosen by small char indexes: 0 to 9 for geographic text and 0
 * to 6 for grids, while converter indexes put geographic formats first and grid formats from 7 on.
 * Distances are in km; parsers and the direct problem write their results into DoubleContaner
 * objects. Points that a grid cannot express give null.
 */
package com.zaldelio.spyglass;

import com.zaldelio.spyglass.contaners.DoubleContaner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** gps geodesy, coordinate formats and distance units. */
public class GpsFormatTest {

    private static final double LAT = 51.4994, LON = -0.122759; // the pickers' sample point

    /**
     * Degrees, minutes and seconds to decimal degrees; for example, dms(37, 57, 3.7203) is
     * 37.95103°.
     */
    private static double dms(double d, double m, double s) { return d + m / 60 + s / 3600; }

    @Test
    public void greatCircleDistanceAndAzimuth() {
        // Vincenty's reference line, Flinders Peak -> Buninyong: 54972.271 m, 306°52'05.37"
        double la1 = -dms(37, 57, 3.7203), lo1 = dms(144, 25, 29.5244), la2 = -dms(37, 39, 10.1561), lo2 = dms(143, 55, 35.3839);
        // Distances come back in km, so the reference 54972.271 m is 54.972271.
        assertEquals(54.972271, gps.gps_distance(la1, lo1, la2, lo2), 1e-6);
        assertEquals(dms(306, 52, 5.37), gps.gps_azimuth(la1, lo1, la2, lo2), 1e-5);
        // Heathrow -> JFK: 5555 km, initial bearing 288°
        assertEquals(5555, gps.gps_distance(51.4700, -0.4543, 40.6413, -73.7781), 1);
        assertEquals(288, gps.gps_azimuth(51.4700, -0.4543, 40.6413, -73.7781), 0.5);
        assertEquals(0, gps.gps_distance(LAT, LON, LAT, LON), 0);
        // nearly antipodal, where Vincenty does not converge: the great circle (geodesic 20003.0 km), not 19914.7 km at 270°
        assertEquals(20003.0, gps.gps_distance(0, 0, 0, 179.9), 1.5);
        assertEquals(90, gps.gps_azimuth(0, 0, 0, 179.9), 1e-6);
        // (30, 30) and (-30, -150) are exact antipodes, the limit of the nearly antipodal case
        // above.
        assertEquals(20015.1, gps.gps_distance(30, 30, -30, -150), 0.1);
    }

    @Test
    public void rhumbDistanceAndAzimuth() {
        // Dover -> Calais: about 40.3 km at 116.6°
        double la1 = dms(51, 7, 32), lo1 = dms(1, 20, 17), la2 = dms(50, 57, 48), lo2 = dms(1, 51, 9);
        // Dover at 51.12556°N 1.33806°E and Calais at 50.96333°N 1.85250°E.
        assertEquals(40.31, gps.gps_rhumb_distance(la1, lo1, la2, lo2), 0.05);
        assertEquals(116.64, gps.gps_rhumb_azimuth(la1, lo1, la2, lo2), 0.1);
        // along the equator (a * 1°), across the date line, and along a meridian (= the geodesic)
        assertEquals(111.319491, gps.gps_rhumb_distance(0, 179.5, 0, -179.5), 1e-6);
        assertEquals(90, gps.gps_rhumb_azimuth(0, 179.5, 0, -179.5), 1e-9);
        assertEquals(gps.gps_distance(0, 10, 80, 10), gps.gps_rhumb_distance(0, 10, 80, 10), 1e-6);
        // Due south along a meridian is 180°.
        assertEquals(180, gps.gps_rhumb_azimuth(80, 10, 0, 10), 1e-9);
    }

    @Test
    public void directProblemRoundTripsAndWrapsLongitude() {
        DoubleContaner lat = new DoubleContaner(), lon = new DoubleContaner();
        // The direct problem run from the sample point, then the inverse, must give back 5555 km
        // and 288°.
        gps.gps_location_by_distance_and_azimuth(LAT, LON, 5555, 288, lat, lon);
        assertEquals(5555, gps.gps_distance(LAT, LON, lat.value, lon.value), 1e-6);
        assertEquals(288, gps.gps_azimuth(LAT, LON, lat.value, lon.value), 1e-7);
        // 111.319491 km east along the equator from 179.5° crosses the date line, and the
        // longitude wraps to -179.5°.
        gps.gps_location_by_distance_and_azimuth(0, 179.5, 111.319491, 90, lat, lon);
        assertEquals(0, lat.value, 1e-9);
        assertEquals(-179.5, lon.value, 1e-6);
    }

    @Test
    public void elevationAngles() {
        assertEquals(-Math.toDegrees(5 / 6371.0088), gps.gps_elevation_by_distance(10), 1e-9); // half the arc
        // Altitudes are in metres and distance in km: 1000 m up over 10 km is atan(0.1) = 5.711°,
        // less about 0.045° of curvature drop.
        assertEquals(Math.toDegrees(Math.atan(1.0 / 10)) - 0.045, gps.gps_elevation_by_distance_and_altitudes(10, 0, 1000), 1e-3);
        assertEquals(gps.gps_elevation_by_distance(10), gps.gps_elevation_by_distance_and_altitudes(10, 0, 0), 1e-12);
        // The simple form ignores curvature, so a level line stays at 0°.
        assertEquals(0, gps.gps_elevation_by_distance_simple(10), 0);
    }

    @Test
    public void geoFormats() {
        String[] expected = {
                "51°29'58\"N 0°07'22\"W", "51°29'58\" -0°07'22\"", "51°29'57.84\"N 0°07'21.93\"W",
                "51°29'57.84\" -0°07'21.93\"", "N51°29.964' W0°07.366'", "N 51 29.964 W 0 07.366",
                "51.49940 -0.12276", "51°29.964' -0°07.366'", "N51.49940° W0.12276°", "51.49940°N 0.12276°W"};
        // f runs over the ten geographic formats in the order of expected.
        for (char f = 0; f < 10; f++) {
            assertEquals(expected[f], gps.ll_to_geo_format(LAT, LON, f));
            assertTrue(gps.geo_format_to_name_string(f).length() > 0);
        }
        // rounding carries into minutes and degrees; southern/eastern hemispheres
        assertEquals("34°00'00\"S", gps.degrees_to_geo_format(-33.9999999, (char) 0, (char) 1));
        assertEquals("E152°00.000'", gps.degrees_to_geo_format(151.9999999, (char) 4, (char) 2));
        // Plain degrees keep six decimals.
        assertEquals("123.456789°", gps.degrees_to_string(123.4567891));
    }

    @Test
    public void gridFormats() {
        // lat 45 on the zone 31 central meridian: northing = 0.9996 * meridian arc = 4982950.4 m
        assertEquals("31TEK0000082950", gps.ll_to_grid_format(45, 3, (char) 0));
        assertEquals("31T EK 00000 82950", gps.ll_to_grid_format(45, 3, (char) 1));
        assertEquals("31T EK 0000 8295", gps.ll_to_grid_format(45, 3, (char) 2));
        assertEquals("31T EK 000 829", gps.ll_to_grid_format(45, 3, (char) 3));
        // Format 4 gives the hemisphere letter and format 5 the latitude band.
        assertEquals("31N 500000 4982950", gps.ll_to_grid_format(45, 3, (char) 4));
        assertEquals("31T 500000 4982950", gps.ll_to_grid_format(45, 3, (char) 5));
        // South of the equator the northing is 10000000 - 4982950 = 5017050.
        assertEquals("31S 500000 5017050", gps.ll_to_grid_format(-45, 3, (char) 4));
        assertEquals("31G 500000 5017050", gps.ll_to_grid_format(-45, 3, (char) 5));
        // Westminster lies in the 1 km square TQ 30 79
        String os = gps.ll_to_grid_format(LAT, LON, (char) 6);
        assertTrue(os, os.matches("TQ 30\\d{3} 79\\d{3}"));
        assertEquals("MGRS", gps.grid_format_to_name_string((char) 0));
    }

    @Test
    public void everyFormatReadsBack() {
        DoubleContaner lat = new DoubleContaner(), lon = new DoubleContaner();
        for (char f = 0; f < 10; f++) {
            // Each geographic format, written for the longitude alone, must parse back to within
            // 1e-4°.
            assertTrue(gps.string_to_degrees(gps.degrees_to_geo_format(LON, f, (char) 2), lon));
            assertEquals(LON, lon.value, 1e-4);
            // The "Home@" prefix is part of the text the parser must accept.
            assertTrue(gps.gps_parse_everything("Home@" + gps.ll_to_geo_format(LAT, LON, f), lat, lon));
            assertEquals(LAT, lat.value, 1e-4);
            assertEquals(LON, lon.value, 1e-4);
        }
        for (char f = 0; f < 7; f++) {
            // Grid text parses back within 2e-3°, loose enough for the coarsest 100 m MGRS squares
            // of format 3.
            assertTrue(gps.gps_parse_everything(gps.ll_to_grid_format(LAT, LON, f), lat, lon));
            assertEquals(LAT, lat.value, 2e-3);
            assertEquals(LON, lon.value, 2e-3);
        }
    }

    @Test
    public void converterFormatsSplitAtSeven() {
        // Converter indexes below 7 are geographic formats; from 7 on, index c is grid format c -
        // 7, so 13 is grid 6.
        assertEquals(gps.ll_to_geo_format(LAT, LON, (char) 6), gps.ll_to_converter_format(LAT, LON, (char) 6));
        assertEquals(gps.ll_to_grid_format(LAT, LON, (char) 0), gps.ll_to_converter_format(LAT, LON, (char) 7));
        assertEquals(gps.grid_format_to_name_string((char) 6), gps.converter_format_to_name_string((char) 13));
    }

    @Test
    public void compassPoints() {
        // Sixteen points of 22.5° each: 355 rounds to N, and -20 wraps to 340, which is NNW.
        assertEquals("N", gps.azimuth_to_bearing(0));
        assertEquals("NNE", gps.azimuth_to_bearing(22.5f));
        assertEquals("SW", gps.azimuth_to_bearing(225));
        assertEquals("N", gps.azimuth_to_bearing(355));
        assertEquals("NNW", gps.azimuth_to_bearing(-20));
    }

    @Test
    public void distanceUnitsBothWays() {
        // The second argument picks the unit system and the third the unit: system 1 format 0
        // gives metres, system 0 format 0 gives feet.
        assertEquals(1000, gps.distance_to_units(1, '\1', '\0'), 1e-9);
        assertEquals(3280.84, gps.distance_to_units(1, '\0', '\0'), 0.01);
        // Format 7 is the statute mile (1.609344 km) and format 8 the nautical mile (1.852 km).
        assertEquals(1.609344, gps.units_to_distance(1, '\0', (char) 7), 1e-12);
        assertEquals(1.852, gps.units_to_distance(1, '\0', (char) 8), 1e-12);
        // All thirteen unit formats of system 0 must round-trip 3.5.
        for (char f = 0; f < 13; f++) assertEquals(3.5, gps.distance_to_units(gps.units_to_distance(3.5, '\0', f), '\0', f), 1e-9);
        assertEquals("3 m", gps.distance_to_units_string(0.003333, '\1', '\0'));
        assertEquals("3.3 km", gps.distance_to_units_string(3.33333, '\1', '\1'));
        assertEquals("3.333 km", gps.distance_to_units_string(3.33333, '\1', '\3'));
        // 3.33333 yards prints as 3 yd and 1 ft, since 0.33333 yd is one foot.
        assertEquals("3 yd 1 ft", gps.distance_to_units_string(gps.units_to_distance(3.33333, '\0', '\2'), '\0', '\2'));
        // Zero prints with one decimal, in rods.
        assertEquals("0.0 rd", gps.distance_to_units_string(0, '\0', '\4'));
        // '\10' is an octal escape for char 8, the nautical-mile format.
        assertEquals("Nautical miles (nmi)", gps.distance_format_to_name_string('\0', '\10'));
        assertEquals("km", gps.distance_format_to_abbr_string('\1', '\1'));
    }

    @Test
    public void unwritablePointsGiveNull() {
        // Formats that cannot express a point return null rather than text.
        assertNull(gps.ll_to_grid_format(48.8566, 2.3522, (char) 6)); // Paris: off the GB grid
        assertNull(gps.ll_to_grid_format(40.7128, -74.006, (char) 6));
        assertNull(gps.ll_to_grid_format(85, 10, (char) 0));           // MGRS/UTM beyond 84°N
        assertNull(gps.ll_to_grid_format(85, 10, (char) 4));
        assertNull(gps.ll_to_grid_format(84.3, 10, (char) 5));         // UTM still valid, no band
        // Converter index 8 is grid format 1, whose UTM coverage stops at 80°S.
        assertNull(gps.ll_to_converter_format(-81, 10, (char) 8));
    }
}
