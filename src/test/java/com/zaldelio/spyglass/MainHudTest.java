/*
 * Tests the main screen's heads-up display end to end under Robolectric with native graphics: the
 * render nodes draw sprites, HUD buttons are pressed through the GL view's touch routing, sheets
 * and forms are answered through the activity result path, and sky objects are compared with
 * positions computed here from the clock and the fix. setUp launches ActivityMain with a back
 * camera, feeds a fix and an attitude, and draws one frame, so every test starts from a drawn HUD.
 * The static helpers (press, answer, row, rows, goPro, storage) are shared with MainGestureTest,
 * and the approach test listens to the app's sound pool through reflection.
 */
package com.zaldelio.spyglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.PaidStandIn;
import com.zaldelio.spyglass.Billing.SGBillingHelper;
import com.zaldelio.spyglass.glClasses.SGGLLayout;
import com.zaldelio.spyglass.glClasses.SGGLRenderer;
import com.zaldelio.spyglass.glClasses.SGGLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;

/**
 * The main screen's HUD: its nodes draw, each button reaches ActivityMain through the GL view's touch routing, the sky
 * is placed from the clock and the fix, and the approach beep sounds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainHudTest {
    /**
     * Indices into the HUD's private buttons array, in the order the array holds them.
     */
    static final int METER = 0, CALC = 1, PLUS = 2, MINUS = 3, PHOTO = 4, FLAG = 5, INFO = 6, LOCATION = 7;
    static final double LAT = 46.0, LON = 7.0;

    ActivityMain main;
    SGGLRenderer renderer;

    @Before
    public void setUp() throws Exception {
        AppStart.addBackCamera();
        CameraManager cameras = (CameraManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ((ShadowCameraCharacteristics) Shadow.extract(cameras.getCameraCharacteristics("0")))
                .set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        main = AppStart.launch();
        AppStart.feedLocation(LAT, LON, 1500, 0, 0);
        AppStart.feedAttitude(45, 10, 0);
        // One drawn frame, so the HUD nodes exist before each test.
        renderer = AppStart.drawFrame(main);
    }

    /** The billing service reports the pro purchase, as after buying it. */
    static void goPro() {
        PaidStandIn.own("com.zaldelio.spyglass.iap.pro");
        SGBillingHelper.updatePurchases();
        AppStart.idle(50);
        assertTrue(SGSettings.upgraded);
    }

    /** A finger down and up on a HUD button, through SGGLSurfaceView.onTouch as the layout hands it on. */
    static void press(ActivityMain main, int button) {
        SGGLRenderer renderer = AppStart.drawFrame(main); // a drawn frame marks the buttons that show
        SGGLSurfaceView view = ((SGGLLayout) main.findViewById(R.id.gl_layout)).mGLView;
        // The button's centre in HUD units, read by reflection from the renderer's HUD.
        PointF p = ReflectionHelpers.getField(((Object[]) ReflectionHelpers.getField(renderer.mHud, "buttons"))[button], "position");
        // HUD units scale with view width from a centred origin with y up: x is (p.x + 0.5) times
        // width, y is half the height minus p.y times width; p = (0, 0) lands at the view centre.
        float w = view.getWidth(), x = (p.x + 0.5f) * w, y = view.getHeight() / 2f - p.y * w;
        // When the buttons are hidden the loop touches twice: the first touch shows them and the
        // second presses.
        for (int touches = (boolean) ReflectionHelpers.getField(renderer.mHud, "btnVisible") ? 1 : 2; touches > 0; touches--) {
            if (touches == 1) AppStart.drawFrame(main); // hidden buttons: a first touch only shows them
            long t = SystemClock.uptimeMillis();
            view.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.onTouch(view, MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
            AppStart.idle(400);
        }
    }

    /** Answers the sheet or form the main screen opened last (alerts without a request code passed over); gives its request. */
    static Intent answer(ActivityMain main, Intent result) {
        ShadowActivity.IntentForResult r;
        // Requests with a negative code are skipped, so a plain alert cannot be mistaken for the
        // sheet being answered.
        do r = shadowOf(main).getNextStartedActivityForResult();
        while (r != null && r.requestCode < 0);
        assertNotNull("nothing was opened", r);
        // The result goes to the activity's onActivityResult with RESULT_OK; the opening intent is
        // returned so callers can read the sheet's rows.
        shadowOf(main).callOnActivityResult(r.requestCode, Activity.RESULT_OK, result);
        AppStart.idle(50);
        return r.intent;
    }

    /** Mounted storage; FileProvider's static cache forgets the roots of earlier tests' app folders. */
    static void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider caches roots statically; without clearing, a later test would reuse folders
        // from an earlier app instance.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    static Intent row(int row) {
        // Builds the result of pressing a sheet row.
        return new Intent().putExtra(ActivityActionSheet.PRESSED_BTN, row);
    }

    static String[] rows(Intent sheet) {
        return sheet.getStringArrayExtra("ACTION_SHEET_BTNS_OTHER");
    }

    static String started(ActivityMain main) {
        // The short class name of the next started activity, such as ".ActivitySettings".
        return shadowOf(main).getNextStartedActivity().getComponent().getShortClassName();
    }

    /** The app's sound pool, to see what it played. */
    static ShadowSoundPool sounds() {
        // The SoundPool is reached through the sound manager singleton, its sound player and that
        // player's short-sound pool.
        return shadowOf((SoundPool) ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(SGSoundManager.class, "sInstance"), "soundPlayer"), "mShortPlayer"));
    }

    float mapZoom() {
        return ReflectionHelpers.getField(main.findViewById(R.id.map_view), "zoomTarget");
    }

    @Test
    public void nodesDrawScaleHorizonHudAndPoisInView() {
        // A bearing POI with the same numbers as the fed attitude, so the POI node has something
        // in view.
        SGSettings.pois(main).createPoiBearing("Mast", true, false, 45, 10);
        SGAppState.shared.updatePois();
        renderer.onDrawFrame(null);
        Object[] nodes = ReflectionHelpers.getField(renderer, "mNodes");
        assertEquals(6, nodes.length); // effects, scale, heading, horizon, POIs, HUD
        for (Object node : nodes)
            assertTrue(node.getClass().getSimpleName(), (int) ReflectionHelpers.getField(node, "spritesCount") > 0);
    }

    @Test
    public void plusAndMinusZoomTheMapOrTheCamera() {
        SGSettings.map = true;
        // Pause and resume make the screen apply the map setting.
        AppStart.controller.pause().resume();
        float zoom = mapZoom();
        // Each map press changes the zoom target by exactly one.
        press(main, MINUS);
        assertEquals(zoom - 1, mapZoom(), 1e-4);
        press(main, PLUS);
        assertEquals(zoom, mapZoom(), 1e-4);
        goPro(); // the camera shows, and the map hides while the device is upright
        AppStart.idle(100);
        assertNotNull(main.findViewById(R.id.camera_view));
        press(main, PLUS);
        // Once the camera shows, PLUS and MINUS step the camera zoom between 1 and 2 and leave the
        // map zoom alone.
        assertEquals(2f, SGAppState.cameraZoom(), 1e-4);
        press(main, MINUS);
        assertEquals(1f, SGAppState.cameraZoom(), 1e-4);
        assertEquals(zoom, mapZoom(), 1e-4);
    }

    @Test
    public void meterMeasuresAngleAndCalcOpensCalculator() {
        goPro();
        // The first meter press marks one angle; turning the feed by 30° and pressing again marks
        // the second.
        press(main, METER);
        AppStart.feedAttitude(75, 10, 0);
        press(main, METER);
        assertTrue(SGAppState.shared.calcHasJob());
        press(main, CALC);
        Intent sheet = answer(main, row(0)); // Δazimuth
        // The first row of the calculator sheet shows the 30° difference.
        assertTrue(rows(sheet)[0], rows(sheet)[0].contains("Δ30."));
        Intent calc = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAngularCalculator.class.getName(), calc.getComponent().getClassName());
        assertEquals(30, calc.getDoubleExtra(ActivityAngularCalculator.EXTRA_DOUBLE_ANGLE, 0), 1.5);
        press(main, METER); // the third press clears A and B
        assertFalse(SGAppState.shared.calcHasJob());
    }

    @Test
    public void photoSavesPngComposedWithTheMapAndSharesIt() throws Exception {
        storage();
        // A POI at the fix, so the map draws a marker in the shot.
        SGSettings.pois(main).createPoiGps("Here", true, false, (float) LAT, (float) LON); // a marker on the map
        SGAppState.shared.updatePois();
        // The photo is taken once without the map and once with it.
        for (boolean map : new boolean[]{false, true}) {
            SGSettings.map = map;
            // A full lifecycle round trip, as when coming back from settings, applies the map
            // setting.
            AppStart.controller.pause().stop().restart().start().resume(); // back from the settings
            press(main, PHOTO);
            Intent chooser = null;
            // Polls up to 300 times, sleeping 10 ms and idling 10 ms each, until the share chooser
            // appears.
            for (int i = 0; i < 300 && chooser == null; i++) {
                Thread.sleep(10); // the shot is read back on the GL thread
                AppStart.idle(10);
                chooser = shadowOf(main).getNextStartedActivity();
            }
            Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            File png = new File(main.getExternalFilesDir(null), shared.getLastPathSegment());
            // The numbers and the .PNG suffix are stripped, so only the provider prefix is
            // compared.
            assertEquals("content://com.zaldelio.spyglass.provider/files/IMG_", shared.toString().replaceAll("\\d+\\.PNG$", ""));
            Bitmap shot = BitmapFactory.decodeStream(new FileInputStream(png));
            int marker = 0; // the HUD reads back empty here: only the map's marker lights pixels
            // Samples every fourth pixel in both directions and counts those that are not black.
            for (int y = 0; y < shot.getHeight(); y += 4) for (int x = 0; x < shot.getWidth(); x += 4) if (shot.getPixel(x, y) != Color.BLACK) marker++;
            // Only the shot taken with the map may light pixels.
            assertEquals(map, marker > 0);
        }
        assertTrue(sounds().wasResourcePlayed(R.raw.shutter));
    }

    @Test
    public void flagAndInfoSheetRowsOpenTheirScreensAndLocationReturnsToGps() {
        press(main, FLAG);
        // Row 0 of the flag sheet opens a five-row sheet, and answering that leads to the
        // destinations screen.
        assertEquals(5, rows(answer(main, row(0))).length);
        assertEquals(".ActivityDestinations", started(main));
        // Rows 0, 2 and 3 of the info sheet name a screen; row 1 is null because it opens the
        // picker instead.
        String[] screens = {".ActivitySettings", null, ".ActivityConverter", ".ActivityHelpInfo"};
        for (int r : new int[]{0, 2, 3}) {
            press(main, INFO);
            answer(main, row(r));
            assertEquals(screens[r], started(main));
        }
        press(main, INFO);
        answer(main, row(1)); // the location picker: its result places the user by hand
        // This second answer goes to the location picker the row opened.
        answer(main, new Intent().putExtra("LATITUDE", 10.5).putExtra("LONGITUDE", 20.25));
        assertEquals(10.5, SGAppState.userCoordinate().latitude, 1e-9);
        press(main, LOCATION);
        // The LOCATION button clears the manual coordinate, so the fed fix is used again.
        assertFalse(SGAppState.hasManualCoordinate());
        assertEquals(46.0, SGAppState.userCoordinate().latitude, 1e-4);
    }

    static XPoi onHud(String name) {
        // Holds the list's monitor while scanning it; returns null when no POI has that name.
        synchronized (SGAppState.shared.poisSorted) {
            for (XPoi poi : SGAppState.shared.poisSorted) if (name.equals(poi.name())) return poi;
        }
        return null;
    }

    /** Azimuth and elevation (degrees) of a J2000 place now, without precession or refraction: good to about 0.5°. */
    static double[] horizontal(double ra, double dec) {
        // Milliseconds over 86400000 give days since the Unix epoch; the two offsets turn that
        // into days counted from J2000.
        double d = System.currentTimeMillis() / 86400000.0 + 2440587.5 - 2451545.0;
        // h is the hour angle: mean sidereal time at the fed longitude less the right ascension.
        double h = Math.toRadians(280.46061837 + 360.98564736629 * d + LON - ra), phi = Math.toRadians(LAT), de = Math.toRadians(dec);
        // Standard spherical conversion from hour angle and declination to elevation at latitude
        // phi.
        double el = Math.asin(Math.sin(phi) * Math.sin(de) + Math.cos(phi) * Math.cos(de) * Math.cos(h));
        // Azimuth from north through east, as atan2 of the east and north components.
        double az = Math.atan2(-Math.sin(h) * Math.cos(de), Math.cos(phi) * Math.sin(de) - Math.sin(phi) * Math.cos(de) * Math.cos(h));
        // Azimuth is wrapped into 0 to 360 degrees.
        return new double[]{(Math.toDegrees(az) + 360) % 360, Math.toDegrees(el)};
    }

    /** Ecliptic longitude and latitude to a place on the sky, then to the horizon. */
    static double[] ecliptic(double lambda, double beta) {
        // e is the obliquity of the ecliptic, 23.439°.
        double e = Math.toRadians(23.439), l = Math.toRadians(lambda), b = Math.toRadians(beta);
        // Ecliptic to equatorial coordinates; with beta 0 the tangent term drops out.
        double ra = Math.atan2(Math.sin(l) * Math.cos(e) - Math.tan(b) * Math.sin(e), Math.cos(l));
        double dec = Math.asin(Math.sin(b) * Math.cos(e) + Math.cos(b) * Math.sin(e) * Math.sin(l));
        return horizontal(Math.toDegrees(ra), Math.toDegrees(dec));
    }

    static void near(String name, double[] expected, double tolerance) {
        XPoi poi = onHud(name);
        assertNotNull(name, poi);
        assertTrue(name, poi.visible);
        assertEquals(name + " elevation", expected[1], poi.elevation, tolerance);
        // Wraps the azimuth error into -180 to 180: 1° against an expected 359° gives 2.
        double daz = ((poi.azimuth - expected[0]) % 360 + 540) % 360 - 180;
        // Scaled by cos(elevation) so the error is measured on the sky; near the zenith a large
        // azimuth gap is a small offset.
        assertEquals(name + " azimuth", 0, daz * Math.cos(Math.toRadians(expected[1])), tolerance);
    }

    @Test
    public void skyPlacesSunMoonPolarisAndStarsFromClockAndFix() {
        // The first two values are the J2000 right ascension and declination that the expected
        // Sirius position below uses.
        SGSettings.pois(main).createPoiStar("Sirius", true, false, 101.28716f, -16.716116f, -546.05f, -1223.14f);
        SGAppState.shared.updatePois(); // as after the destinations list
        // Settling 1100 ms lets the once-a-second placement run at least once.
        AppStart.settle(1100); // the sky is placed once a second of wall clock
        double d = System.currentTimeMillis() / 86400000.0 + 2440587.5 - 2451545.0;
        // The Sun's mean anomaly in radians for day d.
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        // Solar ecliptic longitude: the mean longitude plus two centre terms, with latitude 0; the
        // 0.5° bound matches the accuracy of horizontal.
        near("Sun", ecliptic(280.459 + 0.98564736 * d + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g), 0), 0.5);
        double m = Math.toRadians(134.963 + 13.064993 * d), e2 = Math.toRadians(2 * (297.850 + 12.190749 * d)); // the Moon's main terms
        near("Moon", ecliptic(218.316 + 13.176396 * d + 6.289 * Math.sin(m) + 1.274 * Math.sin(e2 - m) + 0.658 * Math.sin(e2) + 0.214 * Math.sin(2 * m) - 0.186 * Math.sin(g),
                5.128 * Math.sin(Math.toRadians(93.272 + 13.229350 * d))), 0.7);
        // Polaris is compared with its J2000 place; the 0.5° bound covers what horizontal leaves
        // out.
        near("Polaris", horizontal(37.95, 89.264), 0.5);
        near("Sirius", horizontal(101.287, -16.716), 0.5);

        SGSettings.stars = false; // the setting hides the sky
        AppStart.settle(1100);
        // With stars off, the sky POIs stay listed but are not visible.
        assertFalse(onHud("Sun").visible);
        assertFalse(onHud("Sirius").visible);
    }

    @Test
    public void approachBeepsWhenDistanceCrossesAStep() {
        XPoisDB db = SGSettings.pois(main);
        XPoi target = db.createPoiGps("Hut", true, false, (float) (LAT + 0.03), (float) LON); // 3.3 km: 2.07 mi
        // Made the primary target, whose distance the beep follows here.
        db.setPrimaryTargetId(target.id);
        SGAppState.shared.updatePois();
        ShadowSoundPool sounds = sounds();
        // Earlier sounds are cleared, so only a beep caused by the moves below counts.
        sounds.clearPlayed();
        AppStart.feedLocation(LAT + 0.0005, LON, 500, 0, 0); // 2.03 mi: still above 2
        AppStart.settle(300);
        assertFalse(sounds.wasResourcePlayed(R.raw.sonar));
        AppStart.feedLocation(LAT + 0.002, LON, 500, 0, 0); // 1.93 mi: the 2-mile step is crossed
        AppStart.settle(300);
        assertTrue(sounds.wasResourcePlayed(R.raw.sonar));
    }
}
