/*
 * Robolectric tests that drive the main screen through adding points by hand and through importing
 * them from files, links and the clipboard. Most tests launch ActivityMain through AppStart and
 * feed a fix and an attitude, so SGAppState has a position and a bearing. They then press the flag
 * button and answer each form it starts with a result Intent, and read the stored point back from
 * SGSettings.pois. Imports go through open(): it resolves the app's own handler for a VIEW intent,
 * builds that activity, and passes the intent it started to the already running main screen.
 */
package com.zaldelio.spyglass;

import static com.zaldelio.spyglass.MainHudTest.FLAG;
import static com.zaldelio.spyglass.MainHudTest.answer;
import static com.zaldelio.spyglass.MainHudTest.press;
import static com.zaldelio.spyglass.MainHudTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.util.List;

/** Points added from the main screen, and points that reach it from files, links and the clipboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainImportTest {
    /**
     * The fixed position that launchWithFix feeds; the tests compare stored coordinates with it.
     */
    static final double LAT = 46.0, LON = 7.0;

    /**
     * Launches and then feeds a fix at LAT/LON with altitude 1500, zero speed and course, and an
     * attitude of azimuth 45 and elevation 10. Points added afterwards take these values.
     */
    ActivityMain launchWithFix() {
        ActivityMain main = AppStart.launch();
        AppStart.feedLocation(LAT, LON, 1500, 0, 0);
        AppStart.feedAttitude(45, 10, 0);
        return main;
    }

    /**
     * Builds the result a form returns, with the typed text under RESULT_TEXT.
     */
    static Intent text(String text) {
        return new Intent().putExtra(ActivityInputForm.RESULT_TEXT, text);
    }

    /**
     * Takes the last element of the stored list, so it needs at least one point; an empty list
     * throws IndexOutOfBoundsException.
     */
    static XPoi last(ActivityMain main) {
        List<XPoi> pois = SGSettings.pois(main).pois;
        return pois.get(pois.size() - 1);
    }

    /** "Add ..." from the flag button's sheet, answering the forms that follow; gives the point stored last. */
    static XPoi add(ActivityMain main, int row, Intent... forms) {
        press(main, FLAG);
        answer(main, row(row));
        // Forms are answered in the order they are passed.
        for (Intent form : forms) answer(main, form);
        return last(main);
    }

    @Test
    public void addCurrentBearingLocationAndMapPoint() {
        ActivityMain main = launchWithFix();
        // Row 2 stores the current bearing: type 1, with the azimuth and elevation then held in
        // SGAppState.
        XPoi mast = add(main, 2, text("Mast"));
        assertEquals("Mast 1 true", mast.name() + " " + mast.type() + " " + mast.primary());
        assertEquals(SGAppState.azimuth(), mast.azimuth, 1e-4);
        assertEquals(SGAppState.elevation(), mast.elevation, 1e-4);
        // Row 3 stores the current location: type 2, at the fed LAT/LON.
        XPoi hut = add(main, 3, text("Hut"));
        assertEquals("Hut 2 true", hut.name() + " " + hut.type() + " " + hut.primary());
        assertEquals(LAT, hut.latitude(), 1e-5);
        assertEquals(LON, hut.longitude(), 1e-5);
        // Row 1 takes a map pick result, whose LATITUDE, LONGITUDE and CAPTION extras become the
        // point's coordinates and name.
        XPoi lake = add(main, 1, new Intent().putExtra("LATITUDE", 45.5).putExtra("LONGITUDE", 6.25).putExtra("CAPTION", "Lake"));
        assertEquals("Lake 2 true", lake.name() + " " + lake.type() + " " + lake.primary());
        assertEquals(45.5, lake.latitude(), 1e-5);
        assertEquals(6.25, lake.longitude(), 1e-5);
        assertEquals(3, SGSettings.pois(main).pois.size());
        // An empty caption gives the default name R.string.gps.
        XPoi unnamed = add(main, 1, new Intent().putExtra("LATITUDE", 45.6).putExtra("LONGITUDE", 6.3).putExtra("CAPTION", ""));
        assertEquals(main.getString(R.string.gps), unnamed.name());
    }

    @Test
    public void addLocationAtTypedDistanceAlongAzimuth() {
        ActivityMain main = launchWithFix();
        press(main, FLAG);
        answer(main, row(4));
        // Peeking leaves the distance form queued, so the answer below still replies to it.
        String offered = shadowOf(main).peekNextStartedActivityForResult().intent.getStringExtra(ActivityInputForm.INPUT_TEXT);
        assertEquals("0.0 mi 100.0 ft", offered); // imperial units: nothing in miles, 100 feet
        answer(main, text(offered));
        answer(main, text("Near"));
        // A typed "1.5 km" overrides the imperial default; gps_distance works in kilometres, so
        // 1.5 is checked directly.
        XPoi far = add(main, 4, text("1.5 km"), text("Far"));
        // Near was added first, so it sits at index 0.
        XPoi near = SGSettings.pois(main).pois.get(0);
        assertEquals("Near", near.name());
        // 100 ft is 30.48 m, which is 0.03048 km.
        assertEquals(0.03048, gps.gps_distance(LAT, LON, near.latitude(), near.longitude()), 1e-4);
        assertEquals(1.5, gps.gps_distance(LAT, LON, far.latitude(), far.longitude()), 1e-4);
        // The far point lies along the current azimuth, within 0.01°.
        assertEquals(SGAppState.azimuth(), gps.gps_azimuth(LAT, LON, far.latitude(), far.longitude()), 0.01);
    }

    /** Another app opens a file or link: the manifest's handler (the splash) hands it on to the running main screen. */
    static void open(Intent view) throws Exception {
        // Limiting the intent to this package makes resolveActivity return the app's own handler.
        view.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Builds the handler named in the manifest by its class name; setup() takes it through
        // create, start and resume.
        Activity splash = Robolectric.buildActivity(Class.forName(handler.activityInfo.name).asSubclass(Activity.class), view).setup().get();
        // The intent the splash started goes to the running main screen as a new intent.
        AppStart.controller.newIntent(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void openedOwnTxtKmlAndGpxFilesAreImported() throws Exception {
        ActivityMain main = launchWithFix();
        XPoisDB db = SGSettings.pois(main);
        // Two points, with Refuge second and at altitude 2500; the checks below read it back at
        // index 1.
        db.createPoiGps("Col", true, false, 45.875f, 6.875f, 2000);
        db.createPoiGps("Refuge", true, false, 45.9375f, 6.9375f, 2500);
        for (String format : new String[]{"spyglass", "txt", "kml", "gpx"}) {
            byte[] file = db.fileDataUsingFormat(format, (char) SGSettings.geo, true); // as the app saves them
            // Emptying the list means the count of 2 afterwards can only come from the import.
            db.removeAllPois();
            Uri uri = Uri.parse("content://com.example.files/waypoints." + format);
            shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(file));
            while (shadowOf(main).getNextStartedActivityForResult() != null) ; // the last round's "import complete"
            // kml and gpx get their own MIME types; spyglass and txt are opened as text/plain.
            open(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, format.equals("kml")
                    ? "application/vnd.google-earth.kml+xml" : format.equals("gpx") ? "application/gpx+xml" : "text/plain"));
            ShadowActivity.IntentForResult ask = null; // the loading screen shows first
            // Polls up to 300 times at 20 ms each, about 6 s, skipping started activities until
            // one carries INPUT_DESCRIPTION. If none comes, ask is null or has no description and
            // the assertion fails.
            for (int i = 0; i < 300 && (ask == null || !ask.intent.hasExtra(ActivityInputForm.INPUT_DESCRIPTION)); i++) {
                AppStart.settle(20); // the file is read on its own thread, the question comes 0.5 s later
                ask = shadowOf(main).getNextStartedActivityForResult();
            }
            // The question names the number of points read: "Load 2 ".
            assertTrue(ask.intent.getStringExtra(ActivityInputForm.INPUT_DESCRIPTION), ask.intent.getStringExtra(ActivityInputForm.INPUT_DESCRIPTION).startsWith("Load 2 "));
            // OK accepts the import.
            shadowOf(main).callOnActivityResult(ask.requestCode, Activity.RESULT_OK, new Intent());
            assertEquals(format, 2, db.pois.size());
            assertEquals(format, "Refuge", db.pois.get(1).name());
            assertEquals(format, 45.9375, db.pois.get(1).latitude(), 1e-5);
            assertEquals(format, 6.9375, db.pois.get(1).longitude(), 1e-5);
            assertEquals(format, 2500, db.pois.get(1).altitude, 1e-3);
        }
    }

    @Test
    public void clipboardLocationOfferedOnceAndOpenedMapLinkImported() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Degrees, minutes and seconds: 45 + 49/60 + 57.4/3600 = 45.832611 and 6 + 51/60 +
        // 54.6/3600 = 6.865167, the values checked below.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "location: GPS@45°49'57.4\"N 6°51'54.6\"E"));
        ActivityMain main = AppStart.launch();
        // Waits for the clipboard offer, which is then answered with a name.
        AppStart.idle(600);
        answer(main, text("Summit"));
        XPoi summit = last(main);
        assertEquals("Summit", summit.name());
        assertEquals(45.832611, summit.latitude(), 1e-5);
        assertEquals(6.865167, summit.longitude(), 1e-5);
        main = AppStart.launch(); // the next start does not offer it again
        AppStart.idle(600);
        ShadowActivity.IntentForResult offer;
        // Skips started activities with negative request codes, which do not count as an offer;
        // anything else left over would be a second offer.
        do offer = shadowOf(main).getNextStartedActivityForResult();
        while (offer != null && offer.requestCode < 0);
        assertNull(offer);

        // A Google Maps link carrying a caption and coordinates.
        String link = SGMapURLType.makeURLType(SGMapURLType.XMapURLTypeGoogleMaps, "Cafe", 48.858370, 2.294481);
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        AppStart.idle(600);
        // Answers with an empty name; the form showed the link as its description and the caption
        // as prefilled text.
        Intent ask = answer(main, text(""));
        assertEquals(link, ask.getStringExtra(ActivityInputForm.INPUT_DESCRIPTION));
        assertEquals("Cafe", ask.getStringExtra(ActivityInputForm.INPUT_TEXT));
        XPoi cafe = last(main);
        assertEquals(main.getString(R.string.gps), cafe.name()); // an emptied name falls back to the default
        assertEquals(48.858370, cafe.latitude(), 1e-5);
        assertEquals(2.294481, cafe.longitude(), 1e-5);
    }
}
