/*
 * Drives the main screen by building MotionEvents and handing them straight to
 * SGGLSurfaceView.onTouch, then checks the map zoom and position, manual azimuth, long-tap share
 * sheet, double-tap quick switch sheet and long-swipe style cycling. Each test starts from a
 * launched ActivityMain with a back camera, a gyroscope feature, a fed location and a fed
 * attitude. The gesture helper builds one multi-touch stream sharing downTime, so every event of a
 * gesture belongs to the same touch. Settings changed directly take effect only after
 * settingsChanged cycles the activity through pause and resume.
 */
package com.zaldelio.spyglass;

import static com.zaldelio.spyglass.MainHudTest.answer;
import static com.zaldelio.spyglass.MainHudTest.row;
import static com.zaldelio.spyglass.MainHudTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zaldelio.spyglass.SGMap.SGViewMapMain;
import com.zaldelio.spyglass.glClasses.SGGLLayout;
import com.zaldelio.spyglass.glClasses.SGGLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** Gestures on the main screen: MotionEvents through SGGLSurfaceView and SGGestureDetector to ActivityMain. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainGestureTest {
    ActivityMain main;
    SGGLSurfaceView view;
    SGViewMapMain map;
    /**
     * Down time shared by every event of the current gesture, set when its first finger goes down.
     */
    long downTime;

    @Before
    public void setUp() {
        AppStart.addBackCamera();
        // Declaring a gyroscope makes the gyro mode available to the quick switch sheet.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        main = AppStart.launch();
        AppStart.feedLocation(46.0, 7.0, 1500, 0, 0);
        AppStart.feedAttitude(45, 10, 0);
        // Touches go to the GL view held by the layout, the same object the layout hands touches
        // to.
        view = ((SGGLLayout) main.findViewById(R.id.gl_layout)).mGLView;
        map = main.findViewById(R.id.map_view);
    }

    void settingsChanged() {
        AppStart.controller.pause().resume(); // the main screen applies settings when it resumes
        AppStart.settle(300);
    }

    float mapZoom() {
        // The map's private target zoom, read by reflection because it has no getter.
        return ReflectionHelpers.getField(map, "zoomTarget");
    }

    /** One event with a finger at each (x, y) pair, in pixels. */
    void event(int action, float... xy) {
        // Each finger takes an x and a y, so n is half the array length.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so each finger keeps its id across the down, move and
            // up events.
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Trailing arguments are meta state, button state, x and y precision 1, device id, edge
        // flags, source and flags, all set to 0.
        view.onTouch(view, MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Fingers go down one after another, each moves by its own delta in steps, then they lift in turn. */
    void gesture(float[] start, float[] delta, int steps) {
        // The pointer index is shifted into the action bits for POINTER_DOWN and POINTER_UP.
        int n = start.length / 2, shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        downTime = SystemClock.uptimeMillis();
        for (int i = 0; i < n; i++)
            event(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | i << shift, Arrays.copyOf(start, 2 * i + 2));
        float[] at = start.clone();
        for (int s = 1; s <= steps; s++) {
            // Linear steps: at step s each coordinate is start plus s/steps of its delta; with
            // zero steps the loop is skipped and the gesture is a tap.
            for (int k = 0; k < at.length; k++) at[k] = start[k] + delta[k] * s / steps;
            event(MotionEvent.ACTION_MOVE, at);
            AppStart.idle(20);
        }
        for (int i = n - 1; i >= 0; i--)
            event(i == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | i << shift, Arrays.copyOf(at, 2 * i + 2));
        AppStart.idle(50);
    }

    @Test
    public void pinchZoomsAndThreeFingersPanTheMap() {
        SGSettings.map = true;
        settingsChanged();
        float zoom = mapZoom();
        // The two fingers start 60 px apart and end 360 px apart.
        gesture(new float[]{330, 640, 390, 640}, new float[]{-150, 0, 150, 0}, 6); // spread
        assertTrue(zoom + " -> " + mapZoom(), mapZoom() > zoom);
        zoom = mapZoom();
        // The fingers go from 300 px apart to 100 px apart, so the zoom must fall.
        gesture(new float[]{210, 640, 510, 640}, new float[]{100, 0, -100, 0}, 6); // pinch
        assertTrue(mapZoom() < zoom);
        double lat = map.latLngTarget.latitude;
        // Three fingers moving 150 px down pan the map and switch it to manual.
        gesture(new float[]{200, 500, 360, 500, 520, 500}, new float[]{0, 150, 0, 150, 0, 150}, 5);
        assertTrue(SGAppState.manualMap);
        assertTrue(map.latLngTarget.latitude > lat); // the map follows the fingers down: north comes in
    }

    @Test
    public void twoFingerDragTurnsManualAzimuth() {
        SGSettings.mode = 2; // manual
        settingsChanged();
        assertEquals(0, SGAppState.azimuth(), 1);
        // The expected value reads a full-width drag as 200°: 200 px of 720 gives about 55.6°, so
        // the azimuth wraps from 0 to about 304.4.
        gesture(new float[]{300, 500, 300, 800}, new float[]{200, 0, 200, 0}, 5); // 200 px of 720
        AppStart.settle(300);
        assertEquals(360 - 200 * 200 / 720.0, SGAppState.shared.azimuth, 1.5);
    }

    @Test
    public void longTapShareSheetCopiesAndShares() {
        MainHudTest.storage();
        // Rows 0 to 4 of the long-tap sheet are answered in turn, one long tap each.
        for (int r = 0; r < 5; r++) {
            downTime = SystemClock.uptimeMillis();
            event(MotionEvent.ACTION_DOWN, 360, 640);
            // The finger is held 1100 ms so the touch counts as a long tap.
            AppStart.idle(1100);
            event(MotionEvent.ACTION_UP, 360, 640);
            assertEquals(5, rows(answer(main, row(r))).length);
            String copied = SGSettings.getTextFromClipboard(main);
            if (r == 0) { // copy bearing: it pastes back as the bearing shown
                XPoi bearing = XPoisDB.createPoiFromClipboard(main);
                assertEquals(copied, 1, bearing.type());
                // The pasted bearing has type 1 and the azimuth the HUD shows, within 0.01°.
                assertEquals(copied, SGAppState.shared.azimuth, bearing.azimuth, 0.01);
            } else if (r < 3) { // copy location, copy map URL: they read back as the fix
                XPoi poi = XPoisDB.parseLocationFromString(copied);
                assertEquals(copied, 46.0, poi.latitude(), 1e-3);
                assertEquals(copied, 7.0, poi.longitude(), 1e-3);
            }
            if (r < 3) // an own copy is not offered for import at the next start
                assertEquals(gps.gps_hash(copied), (long) SGSettings.getGpsHash(main));
        }
        Intent email = null, message = null;
        // Drains every activity started; each chooser carries the intent it offers to other apps
        // as EXTRA_INTENT.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            Intent sent = i.getParcelableExtra(Intent.EXTRA_INTENT); // what the chooser offers to other apps
            // The offer with a subject is the email one; the other is the text message.
            if (sent != null && sent.hasExtra(Intent.EXTRA_SUBJECT)) email = sent;
            else if (sent != null) message = sent;
        }
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM); // own format, kml, gpx
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals(3, files.size());
        for (Uri f : files) assertTrue(f.toString(), f.toString().startsWith("content://com.zaldelio.spyglass.provider/files/tmp/waypoint."));
        assertEquals(Intent.ACTION_SEND, message.getAction());
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).contains("GPS"));
    }

    Intent doubleTap() {
        // Two zero-step taps 2 px apart make a double tap.
        gesture(new float[]{360, 640}, new float[2], 0);
        gesture(new float[]{362, 642}, new float[2], 0);
        AppStart.idle(400); // past the double-tap window
        // Peeks rather than pops, so answer can still take the sheet afterwards.
        return shadowOf(main).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void doubleTapQuickSwitchesCameraMapsCarManualAndGyro() {
        assertEquals("[Maps: Off, Car mode: Off, Manual orientation: Off, Gyrocompass: Off]", Arrays.toString(rows(doubleTap())));
        MainHudTest.goPro(); // the camera row comes with pro
        // Each label is the state before the tap, so tapping it switches that item.
        for (String label : new String[]{"Camera: On", "Maps: Off", "Car mode: Off", "Manual orientation: Off", "Gyrocompass: Off"}) {
            String[] rows = rows(doubleTap());
            assertTrue(Arrays.toString(rows), Arrays.asList(rows).contains(label));
            answer(main, row(Arrays.asList(rows).indexOf(label)));
        }
        assertTrue(SGSettings.nocamera);
        assertTrue(SGSettings.map);
        assertEquals(3, SGSettings.mode); // each mode replaced the one before
        settingsChanged();
        assertEquals(3, main.mode);
        // Turning the camera off removes its view.
        assertNull(main.findViewById(R.id.camera_view));
        assertTrue(SGAppState.shared.mapVisible);
    }

    @Test
    public void longSwipeCyclesHudEffectsAndShaderForProOnly() {
        int hud = SGSettings.hud;
        // The swipe runs 500 px right in 10 steps; without pro, nothing changes.
        gesture(new float[]{100, 640}, new float[]{500, 0}, 10);
        assertEquals(hud, SGSettings.hud); // lite: nothing
        MainHudTest.goPro();
        hud = SGSettings.hud;
        int effects = SGSettings.effects, shader = SGSettings.shader;
        gesture(new float[]{100, 640}, new float[]{500, 0}, 10); // right
        // The HUD style cycles modulo 13, effects modulo 11 and shader modulo 7, one step per
        // swipe.
        assertEquals((hud + 1) % 13, SGSettings.hud);
        gesture(new float[]{360, 300}, new float[]{0, 500}, 10); // down
        assertEquals((effects + 1) % 11, SGSettings.effects);
        gesture(new float[]{100, 900}, new float[]{400, -400}, 10); // up and right
        assertEquals((shader + 1) % 7, SGSettings.shader);
    }
}
