/*
 * Tests the SQLite point store under Robolectric, starting each test from a new store made by
 * DestinationsTest.freshStore. Most checks compare two lists: db.pois in memory, and the list a
 * store reopened with XPoisDB.pois(ctx) reads from the table. That way a change only counts once
 * it has been saved. The tests cover the single primary target, reordering with index upkeep,
 * export to four file formats read back by gps.gps_parse_file, and points parsed from clipboard
 * text.
 */
package com.zaldelio.spyglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaldelio.spyglass.contaners.IntContaner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The rules of the SQLite store of points the destination screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class XPoisDBTest {
    private Context ctx;
    private XPoisDB db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Each test gets its own store, so points made by one test never reach another.
        db = DestinationsTest.freshStore(ctx);
    }

    /** The names in the store's order, and as a fresh store reads them back from the table. */
    private void assertOrder(String... names) {
        // The first list is the live one and the second is reloaded from the table, so memory and
        // disk must agree on the order.
        for (List<XPoi> pois : Arrays.asList(db.pois, XPoisDB.pois(ctx).pois)) {
            List<String> n = new ArrayList<>();
            for (int i = 0; i < pois.size(); i++) {
                n.add(pois.get(i).name());
                // A point's index must equal its position; after moving A to slot 2, A must carry
                // index 2.
                assertEquals(i, pois.get(i).index);
            }
            assertEquals(Arrays.asList(names), n);
        }
    }

    @Test
    public void keepsOnePrimaryPointAcrossReloads() {
        XPoi a = db.createPoiGps("A", true, false, 1f, 1f), b = db.createPoiGps("B", true, false, 2f, 2f);
        db.setPrimaryTargetId(a.id);
        // Reopening proves the primary id was saved, not just set in memory.
        XPoisDB reloaded = XPoisDB.pois(ctx);
        assertEquals("A", reloaded.primaryTarget().name());
        assertTrue(reloaded.pois.get(0).primary() && !reloaded.pois.get(1).primary());
        // Marking B as primary through updatePoi must take the flag off A, so at most one point is
        // primary.
        b.setPrimary(true);
        db.updatePoi(b);
        assertEquals(b, db.primaryTarget());
        assertFalse(a.primary());
        b.setPrimary(false);
        db.updatePoi(b);
        assertNull(XPoisDB.pois(ctx).primaryTarget());
        db.setPrimaryTargetId(a.id);
        // A is at index 0; removing the primary point must leave the reloaded store with no
        // primary.
        db.removePoiAtIndex(0);
        assertNull(XPoisDB.pois(ctx).primaryTarget());
    }

    @Test
    public void movesSwapsAndRemovesKeepingIndexes() {
        for (String n : new String[]{"A", "B", "C", "D"}) db.createPoiBearing(n, true, false, 0f, 0f);
        // Moving from 0 to 2 puts A at slot 2: A B C D becomes B C A D.
        db.movePoiFromAtoB(0, 2);
        assertOrder("B", "C", "A", "D");
        // Target 4 is past the end of a four-point list and must change nothing. Only then does
        // the swap of 0 and 3 turn B C A D into D C A B.
        db.movePoiFromAtoB(1, 4);
        db.swapPois(0, 3);
        assertOrder("D", "C", "A", "B");
        db.movePoiTo(db.pois.get(3), 1);
        assertOrder("D", "B", "C", "A");
        db.removePoiAtIndex(1);
        // Index 7 is out of range and must be ignored, leaving D C A.
        db.removePoiAtIndex(7);
        assertOrder("D", "C", "A");
        // A new point is added at the end and gets the next index.
        db.createPoiStar("E", true, false, 0f, 0f, 0f, 0f);
        assertOrder("D", "C", "A", "E");
    }

    /** Each format the store writes is read back by gps.gps_parse_file into the same points. */
    @Test
    public void roundTripsEachFileFormat() {
        db.createPoiBearing("Mast 1", false, false, 123.25f, -2.5f);
        // The accented letter, angle brackets and quotes must survive every format unchanged,
        // including the XML ones.
        db.createPoiGps("Café <Home> \"1\"", true, true, -33.925f, 18.4241f, 25f);
        db.createPoiStar("Vega", true, false, 279.2347f, 38.7837f, 201.03f, 287.47f);
        for (String format : new String[]{"spyglass", "txt", "kml", "gpx"}) {
            IntContaner counter = new IntContaner();
            String text = new String(db.fileDataUsingFormat(format, (char) 2, true, counter));
            List<Map<String, String>> read = gps.gps_parse_file(text);
            // Only spyglass and txt carry all three points; kml and gpx are expected to give back
            // one.
            boolean all = format.equals("spyglass") || format.equals("txt");
            assertEquals(format, all ? 3 : 1, read.size());
            // The counter filled by fileDataUsingFormat must match the number of points parsed
            // back.
            assertEquals(read.size(), counter.value);
            for (Map<String, String> data : read) {
                // The originals were created as bearing, GPS and star in slots 0 to 2, so this
                // lookup relies on type code minus one naming the original's slot.
                XPoi p = db.createPoiWithData(data), q = db.pois.get(p.type() - 1);
                assertEquals(format, q.name(), p.name());
                assertEquals(q.latitude(), p.latitude(), 1e-5);
                assertEquals(q.longitude(), p.longitude(), 1e-5);
                assertEquals(q.altitude, p.altitude, 1e-4);
                // The sums are compared so the test holds however the read-back splits a direction
                // between azimuth and the r0/rs terms.
                assertEquals(q.azimuth + q.r0 + q.rs, p.azimuth + p.r0 + p.rs, 1e-3);
                assertEquals(q.elevation + q.d0 + q.ds, p.elevation + p.d0 + p.ds, 1e-3);
                if (all) assertEquals(format, q.track + " " + q.big, p.track + " " + p.big);
            }
        }
        // Points made by createPoiWithData are not saved: a reopened store still holds only the
        // three created at the start.
        assertEquals(3, XPoisDB.pois(ctx).pois.size());
    }

    private XPoi paste(String text) {
        // Puts the text on the clipboard, then parses it with the static clipboard reader; the
        // result is null when nothing matches.
        DestinationsTest.clip(ctx, text);
        return XPoisDB.createPoiFromClipboard(ctx);
    }

    @Test
    public void parsesEachKindFromTheClipboard() {
        XPoi b = paste("bearing: Old mill tower 275.500° -1.250°");
        assertEquals("Old mill tower", b.name());
        assertEquals(275.5f, b.azimuth, 1e-4);
        assertEquals(-1.25f, b.elevation, 1e-4);

        // The coordinate text is built by the same gps formatter the app uses, so the parser must
        // accept its own output.
        XPoi l = paste("location: Table Mountain@" + gps.ll_to_geo_format(-33.9628, 18.4098, (char) 2) + " (1085.0 m)");
        assertEquals(XPoi.POI_TYPE_GPS, l.type());
        assertEquals("Table Mountain", l.name());
        assertEquals(-33.9628f, l.latitude(), 1e-4);
        assertEquals(18.4098f, l.longitude(), 1e-4);
        assertEquals(1085f, l.altitude, 0.1);
        // A location without a name still gives a point, with a null name.
        assertNull(paste("location: 51.5 -0.12").name());
        // A map URL embedded in other text is found and read, including its altitude of 30.
        XPoi link = paste("see " + SGMapURLType.makeURLType(0, "X", 51.5, -0.12, 30, null));
        assertEquals(-0.12f, link.longitude(), 1e-5);
        assertEquals(30f, link.altitude, 1e-4);
        assertEquals(51.5f, paste("51.5, -0.12").latitude(), 1e-5);

        // The right ascension is written in hours-minutes-seconds and the declination in
        // degrees-minutes-seconds. The two numbers after them go into rs and ds.
        XPoi s = paste("star: Alpha Cen " + astro.astro_degrees_to_hms(219.9021) + " " + astro.astro_degrees_to_dms(-60.8340) + " -3679.250000 473.670000");
        assertEquals("Alpha Cen", s.name());
        assertEquals(219.9021f, s.r0, 1e-3);
        assertEquals(-60.834f, s.d0, 1e-3);
        assertEquals(-3679.25f, s.rs, 1e-3);
        assertEquals(473.67f, s.ds, 1e-3);

        // Too few fields, unreadable numbers and text with no known prefix all give null.
        for (String bad : new String[]{"bearing: 12", "bearing: x north up", "star: a b c", "hello"}) assertNull(bad, paste(bad));
    }
}
