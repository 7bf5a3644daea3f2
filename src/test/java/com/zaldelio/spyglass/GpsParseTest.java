/*
 * Checks that the text formatters and the gps parsers round-trip: geographic and grid coordinates,
 * single angles, map and app links, distances and whole export files are written by the app's own
 * formatters and read back within stated tolerances. The helpers share three DoubleContaner
 * outputs that every parse call overwrites, so each assertion must read them before the next
 * parse. The last test feeds the parsers malformed or out-of-range text and expects false, null or
 * an empty list from each of them.
 */
package com.zaldelio.spyglass;

import com.zaldelio.spyglass.contaners.CharContaner;
import com.zaldelio.spyglass.contaners.DoubleContaner;

import org.junit.Test;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.*;

/** The gps parsers read back what gps' formatters, SGMapURLType.makeURLType and XPoi.stringUsingFormat write. */
public class GpsParseTest {
    /**
     * One point with north latitude and west longitude and one with south latitude and east
     * longitude, so both signs are exercised in every format.
     */
    private static final double LAT = 51.4994, LON = -0.122759, SLAT = -33.8568, SLON = 151.2153;
    /**
     * Out-parameters reused across calls; each call overwrites their value, so they hold only the
     * last parse.
     */
    private final DoubleContaner lat = new DoubleContaner(), lon = new DoubleContaner(), v = new DoubleContaner();

    /**
     * Parses the whole string as a coordinate pair and checks both halves against one tolerance;
     * the input string is the failure message.
     */
    private void assertPoint(String s, double la, double lo, double tol) {
        assertTrue(s, gps.gps_parse_everything(s, lat, lon));
        assertEquals(s, la, lat.value, tol);
        assertEquals(s, lo, lon.value, tol);
    }

    /**
     * Reads one angle through string_to_degrees, failing the test when the text is not accepted.
     */
    private double deg(String s) {
        assertTrue(s, gps.string_to_degrees(s, v));
        return v.value;
    }

    @Test
    public void geoFormatsReadBack() {
        // Geo format codes 0 to 9 are passed as chars.
        for (char f = 0; f <= 9; f++) {
            // Codes 0 and 1 get the looser 2e-4 bound; all other codes must come back within 2e-5.
            double tol = (f == 0 || f == 1) ? 2e-4 : 2e-5;
            for (double[] p : new double[][]{{LAT, LON}, {SLAT, SLON}}) {
                String s = gps.ll_to_geo_format(p[0], p[1], f);
                assertPoint(s, p[0], p[1], tol);
                // A name ending in '@' ahead of the coordinates must not change the parsed point.
                assertPoint("Big Ben@" + s, p[0], p[1], tol);
                // Each coordinate is also formatted alone, latitude with '\1' and longitude with
                // '\2', and read back as one angle.
                assertEquals(s, p[0], deg(gps.degrees_to_geo_format(p[0], f, '\1')), tol);
                assertEquals(s, p[1], deg(gps.degrees_to_geo_format(p[1], f, '\2')), tol);
                // Converter codes 0 to 6 are the geo formats; the grid test reaches the grid
                // formats as converter codes 7 and up.
                if (f < 7) {
                    assertTrue(s, gps.gps_parse_converter_format(s, f, lat, lon));
                    assertEquals(s, p[0], lat.value, tol);
                }
            }
        }
    }

    @Test
    public void anglesAndValues() {
        // The degree sign is optional, and string_to_degrees accepts values past 360 such as 1600.
        assertEquals(123.46, deg("123.46°"), 1e-9);
        assertEquals(-5, deg("-5.000°"), 1e-9);
        assertEquals(1600, deg("1600.00"), 1e-9);
        assertEquals(-2.5, deg(gps.degrees_to_string(-2.5)), 1e-9);
        // Hours-minutes-seconds and degrees-minutes-seconds output reads back within 1e-4 degrees.
        assertEquals(37.95454, deg(astro.astro_degrees_to_hms(37.95454)), 1e-4);
        assertEquals(-16.7161, deg(astro.astro_degrees_to_dms(-16.7161)), 1e-4);
        assertTrue(gps.string_to_dv("0.05625°", v));
        assertEquals(0.05625, v.value, 1e-12);
        assertTrue(gps.string_to_dv("1", v));
        // string_to_dv takes a single decimal value only, so a degrees-and-minutes form is
        // refused.
        assertFalse(gps.string_to_dv("1°30'", v));
    }

    @Test
    public void gridFormatsReadBack() {
        // Tolerances are indexed by grid format code; code 3 has the loosest bound, 2e-3.
        double[] tol = {1e-4, 1e-4, 2e-4, 2e-3, 1e-4, 1e-4, 1e-4};
        for (char f = 0; f <= 6; f++) {
            String s = gps.ll_to_grid_format(LAT, LON, f);
            assertPoint(s, LAT, LON, tol[f]);
            // The same text must also parse when its grid format is named, and as converter code f
            // + 7.
            assertTrue(s, gps.gps_parse_grid_format(s, f, lat, lon));
            assertEquals(s, LAT, lat.value, tol[f]);
            assertTrue(s, gps.gps_parse_converter_format(s, (char) (f + 7), lat, lon));
            assertEquals(s, LON, lon.value, tol[f]);
        }
        // Lower case, no separators and surrounding blanks are still accepted.
        assertPoint(" 30uxc9970009288 ", LAT, LON, 1e-4);
        // UTM "56S …" is read with S as a latitude band (north) until the UTM preference re-reads it as the hemisphere
        String s = gps.ll_to_grid_format(SLAT, SLON, (char) 4);
        assertTrue(gps.gps_parse_everything(s, lat, lon));
        assertTrue(lat.value > 0);
        assertTrue(gps.gps_parse_utm_and_fix_hemisphere_preference(s, lat, lon));
        assertEquals(SLAT, lat.value, 1e-4);
        assertEquals(SLON, lon.value, 1e-4);
        // The UTM-preference parse returns false for the format-5 text of the northern point.
        assertFalse(gps.gps_parse_utm_and_fix_hemisphere_preference(gps.ll_to_grid_format(LAT, LON, (char) 5), lat, lon));
        // Under format 4 this spaced text is refused.
        assertFalse(gps.gps_parse_grid_format("30U 699375 5709736", (char) 4, lat, lon));
    }

    @Test
    public void mapLinksReadBack() {
        // The name is percent-encoded and both coordinates carry six decimals, so 1e-6 is the
        // bound below.
        String n = "Big%20Ben", la = "51.499400", lo = "-0.122759";
        // Each template puts the same point into a different URL scheme; some write longitude
        // first, and those must still yield LAT and LON in place.
        String[] links = {
                "spyglass://location?n=" + n + "&lat=" + la + "&lon=" + lo + "&alt=12.000000&data=big,track",
                "spyglass://location?n=" + n + "&lat=" + la + "&lon=" + lo,
                "http://maps.google.com/maps?q=" + n + "@" + la + "," + lo + "&z=15&ll=" + la + "," + lo,
                "https://earth.google.com/web/search/" + la + "," + lo,
                "yandexmaps://maps.yandex.ru/?pt=" + lo + "," + la + "&z=15&ll=" + lo + "," + la,
                "tomtomhome://geo:action=navigateto&lat=" + la + "&long=" + lo + "&name=" + n,
                "tomtomhome://geo:action=show&lat=" + la + "&long=" + lo + "&name=" + n,
                "navigon://userCoordinate/" + n + "/" + lo + "/" + la,
                "waze://?ll=" + la + "," + lo + "&z=15",
                "http://www.openstreetmap.org/#map=15/" + la + "/" + lo,
                "http://www.opencyclemap.org/?zoom=15&lat=" + la + "&lon=" + lo,
                "http://caltopo.com/map.html#ll=" + la + "," + lo + "&z=15"};
        for (String url : links) {
            assertTrue(url, gps.gps_is_link(url));
            assertPoint(url, LAT, LON, 1e-6);
            // A link placed after share text that already holds a coordinate must still give the
            // point within 1e-6.
            assertPoint("Spyglass Waypoint: GPS " + gps.ll_to_geo_format(LAT, LON, (char) 0) + " " + url, LAT, LON, 1e-6);
            String name = gps.gps_any_name(url);
            // Links with no name field give null; any name found must be the decoded one.
            assertTrue(url, name == null || name.equals("Big Ben"));
        }
        // This link carries its name as a path segment; the next one has none.
        assertEquals("Big Ben", gps.gps_any_name(links[7]));
        assertNull(gps.gps_any_name(links[8]));
        // Query keys named lat and lon are not enough to count as a link.
        assertFalse(gps.gps_is_link("https://example.com/?lat=1&lon=2"));

        // The location link is found inside surrounding text; map values stay raw strings, and
        // only the name is decoded.
        Map<String, String> d = gps.gps_parse_spyglass_location("see " + links[0] + " there");
        assertEquals("51.499400", d.get("lat"));
        assertEquals("-0.122759", d.get("lon"));
        assertEquals("12.000000", d.get("alt"));
        assertEquals("Big Ben", d.get("n"));
        // Percent escapes decode as UTF-8 and '+' stays a plus instead of turning into a space.
        assertEquals("Café +1", gps.gps_parse_spyglass_location("spyglass://location?n=Caf%C3%A9%20+1&lat=1.000000&lon=2.000000").get("n"));
    }

    @Test
    public void exportFilesReadBack() {
        String link = "spyglass://location?n=Big%20Ben&lat=51.499401&lon=-0.122759&alt=12.000000&data=big,track";
        String bearing = "spyglass://bearing?n=Tower&azimuth=123.45&elevation=2.5";
        String star = "spyglass://star?n=Polaris&r0=37.95454&d0=89.26411&ds=-11.75&rs=44.22&data=track";
        // The app's own export lists one item per line as type, name, '@', values and link; this
        // variant prints numbers with plain %f.
        String spyglass = String.format(Locale.US, "location: Big Ben@ %f %f (%f) %s\nbearing: Tower@ %f %f %s\nstar: Polaris@ %f %f %f %f %s\n",
                51.499401, -0.122759, 12.0, link, 123.45, 2.5, bearing, 37.95454, 89.26411, 44.22, -11.75, star);
        // This variant prints formatted degrees, hours-minutes-seconds and
        // degrees-minutes-seconds, and both variants must give the same maps.
        String txt = String.format(Locale.US, "location: Big Ben@ %s %s (%f m) %s\nbearing: Tower@ %s %s %s\nstar: Polaris@ %s %s %8.5f %8.5f %s\n",
                gps.degrees_to_geo_format(51.499401, (char) 0, '\1'), gps.degrees_to_geo_format(-0.122759, (char) 0, '\2'), 12.0, link,
                gps.degrees_to_string(123.45), gps.degrees_to_string(2.5), bearing,
                astro.astro_degrees_to_hms(37.95454), astro.astro_degrees_to_dms(89.26411), 44.22, -11.75, star);
        for (String text : new String[]{spyglass, txt}) {
            List<Map<String, String>> l = gps.gps_parse_file(text);
            assertEquals(3, l.size());
            // TreeMap sorts the keys so the string compares stably; "data=big,track" turns into
            // big=true and track=true, and items without a flag get false.
            assertEquals("{alt=12.000000, big=true, lat=51.499401, lon=-0.122759, n=Big Ben, track=true, type=location}", new java.util.TreeMap<>(l.get(0)).toString());
            assertEquals("{azimuth=123.45, big=false, elevation=2.5, n=Tower, track=false, type=bearing}", new java.util.TreeMap<>(l.get(1)).toString());
            assertEquals("{big=false, d0=89.26411, ds=-11.75, n=Polaris, r0=37.95454, rs=44.22, track=true, type=star}", new java.util.TreeMap<>(l.get(2)).toString());
        }
        // KML lists longitude, latitude and optional altitude; a numeric entity in the name is
        // decoded, and a placemark with no name and two values gets neither n nor alt.
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<Folder>\n<name>Placemarks</name>\n"
                + "<Placemark><name>A&#38;B</name><Point><coordinates>-0.122759,51.499401,12.000000</coordinates></Point></Placemark>\n"
                + "<Placemark><Point><coordinates>151.215302,-33.856800</coordinates></Point></Placemark>\n</Folder>\n</Document>\n</kml>";
        List<Map<String, String>> l = gps.gps_parse_file(kml);
        assertEquals(2, l.size());
        assertEquals("{alt=12.000000, lat=51.499401, lon=-0.122759, n=A&B, type=location}", new java.util.TreeMap<>(l.get(0)).toString());
        assertEquals("{lat=-33.856800, lon=151.215302, type=location}", new java.util.TreeMap<>(l.get(1)).toString());
        // Numeric entities in a GPX name are decoded, ele becomes alt, and an empty waypoint keeps
        // only type and position.
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<gpx>\n"
                + "<wpt lat=\"51.499401\" lon=\"-0.122759\"><name>&#60;Big&#62; &#39;Ben&#34;</name><ele>12.000000</ele></wpt>\n"
                + "<wpt lat=\"-33.856800\" lon=\"151.215302\"></wpt>\n</gpx>";
        l = gps.gps_parse_file(gpx);
        assertEquals(2, l.size());
        assertEquals("{alt=12.000000, lat=51.499401, lon=-0.122759, n=<Big> 'Ben\", type=location}", new java.util.TreeMap<>(l.get(0)).toString());
        assertEquals("{lat=-33.856800, lon=151.215302, type=location}", new java.util.TreeMap<>(l.get(1)).toString());
    }

    @Test
    public void filesFromOtherAppsRead() {
        // Named entities are decoded, attributes on Placemark are ignored, and no alt key appears
        // when coordinates carry two values.
        String kml = "<kml><Document><Placemark id=\"p3\"><name>Grand Combin &amp; Co &lt;&gt;&quot;&apos;</name>"
                + "<Point><coordinates>7.2992,45.9375</coordinates></Point></Placemark></Document></kml>";
        assertEquals("{lat=45.9375, lon=7.2992, n=Grand Combin & Co <>\"', type=location}", new java.util.TreeMap<>(gps.gps_parse_file(kml).get(0)).toString());
        // Attribute order, single quotes, self-closing waypoints and extra attributes must not
        // matter.
        String gpx = "<gpx><wpt lon=\"7.1\" lat=\"46.2\"><name>A</name></wpt><wpt lat='46.3' lon='7.2' id=\"w\"/>"
                + "<wpt lat=\"46.4\" lon=\"7.3\" xmlns:x=\"y\"><name>B</name></wpt></gpx>";
        List<Map<String, String>> l = gps.gps_parse_file(gpx);
        assertEquals(3, l.size());
        assertEquals("{lat=46.2, lon=7.1, n=A, type=location}", new java.util.TreeMap<>(l.get(0)).toString());
        assertEquals("{lat=46.3, lon=7.2, type=location}", new java.util.TreeMap<>(l.get(1)).toString());
        assertEquals("{lat=46.4, lon=7.3, n=B, type=location}", new java.util.TreeMap<>(l.get(2)).toString());
    }

    @Test
    public void distances() {
        // Results are in kilometres: 123.4 m gives 0.1234.
        assertTrue(gps.gps_parse_distance_format("123.4 m", '\0', '\0', v));
        assertEquals(0.1234, v.value, 1e-12);
        assertTrue(gps.gps_parse_distance_format("12.0", '\0', '\0', v));   // bare number: the given unit (ft)
        assertEquals(12 * 0.0003048, v.value, 1e-12);
        // With '\7' as the fourth argument, a compound miles-plus-feet text is summed: 0 mi + 100
        // ft = 0.03048 km.
        assertTrue(gps.gps_parse_distance_format("0.0 mi 100.0 ft", '\0', '\7', v));
        assertEquals(0.03048, v.value, 1e-12);
        // 1 mi + 100 yd + 2 ft = 1.609344 + 0.09144 + 0.0006096 km.
        assertTrue(gps.gps_parse_distance_format("1.0 mi 100.0 yd 2 ft", '\0', '\7', v));
        assertEquals(1.609344 + 0.09144 + 0.0006096, v.value, 1e-12);
        // A unit written in the text overrides the unit arguments; '\14' is octal, the format code
        // 12.
        assertTrue(gps.gps_parse_distance_format(gps.distance_to_units_string(2.5, '\0', '\14'), '\1', '\0', v));
        assertEquals(2.5, v.value, 1e-3);
        CharContaner sys = new CharContaner(), fmt = new CharContaner();
        // A bare number returns 0 and sets both chars to 0; chars are unsigned, so a zero sum
        // proves both are zero.
        assertEquals(0, gps.gps_parse_distance_units("1000", sys, fmt));
        assertEquals(0, sys.value + fmt.value);
        assertTrue(gps.gps_parse_distance_units("2.5 km", sys, fmt) > 0);
        assertEquals('\1', sys.value);
        assertEquals('\1', fmt.value);
        assertTrue(gps.gps_parse_distance_units("3 nmi", sys, fmt) > 0);
        assertEquals('\0', sys.value);
        // '\10' is octal, so nautical miles set format code 8 with system code 0.
        assertEquals('\10', fmt.value);
        assertFalse(gps.gps_parse_distance_format("12 parsecs", '\1', '\0', v));
        assertFalse(gps.gps_parse_distance_format("", '\1', '\0', v));
    }

    @Test
    public void rejections() {
        // Incomplete links, latitudes past 90 or longitudes past 180, a link without coordinates,
        // truncated XML and junk are all refused.
        for (String s : new String[]{null, "", "hello world", "meet at 5", "spyglass://location?n=X&lat=51.5", "spyglass://location?lat=123.0&lon=7.1",
                "spyglass://location?lat=46.0&lon=-180.5",
                "95.00000 10.00000", "51.00000 200.00000",
                "91°00'00\"N 0°00'00\"E", "http://maps.google.com/maps?q=X", "<wpt lat=", "%%@@&&=="}) {
            // All three entry points must agree: false from the pair parser, null from the link
            // parser, an empty list from the file parser.
            assertFalse(s, gps.gps_parse_everything(s, lat, lon));
            assertNull(s, gps.gps_parse_spyglass_location(s));
            assertTrue(s, gps.gps_parse_file(s).isEmpty());
        }
        // A bearing link carries no position, so it is not read as a location.
        assertFalse(gps.gps_parse_everything("spyglass://bearing?n=X&azimuth=1.0&elevation=2.0", lat, lon));
        assertFalse(gps.string_to_degrees("north", v));
        assertFalse(gps.gps_is_link("hello"));
        // gps_hash is deterministic for equal text, pins the empty string to a fixed constant and
        // separates different one-letter inputs.
        assertEquals(gps.gps_hash("location: GPS@1 2"), gps.gps_hash("location: GPS@1 2"));
        assertEquals(0xcbf29ce484222325L, gps.gps_hash(""));
        assertNotEquals(gps.gps_hash("a"), gps.gps_hash("b"));
    }
}
