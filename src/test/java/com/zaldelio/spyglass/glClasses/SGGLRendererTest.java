/*
 * Tests SGGLRenderer under Robolectric without a real GL thread. setUp initialises the app
 * singletons, builds a 480 by 800 SGGLSurfaceView, takes its private renderer by reflection and
 * drives the surface callbacks by hand. The tests then check that a HUD exists and the ready event
 * fired, that a touch on the plus button reaches the listener, and that a screenshot comes back at
 * the view's size.
 */
package com.zaldelio.spyglass.glClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zaldelio.spyglass.LZS;
import com.zaldelio.spyglass.SGAppState;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * SGGLRenderer under Robolectric: the test plays the GL thread's part by calling the renderer's
 * callbacks itself (GLES20 calls draw nothing here).
 */
@RunWith(RobolectricTestRunner.class)
public class SGGLRendererTest {
    private static final int W = 480, H = 800;

    private SGGLSurfaceView view;
    private SGGLRenderer renderer;
    /**
     * Counts of the listener events the tests check; the other events are ignored.
     */
    private int ready, plus, minus;

    private final SGGLSurfaceView.glEventListener listener = new SGGLSurfaceView.glEventListener() {
        public void OnRendererReady() { ready++; }
        public void OnPlusPressed() { plus++; }
        public void OnMinusPressed() { minus++; }
        public void OnLocationPressed() {}
        public void OnMeterPressed() {}
        public void OnCalcPressed() {}
        public void OnInfoPressed() {}
        public void OnPhotoPressed() {}
        public void OnMoveUserLocationPressed() {}
    };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The app state, strings, settings and device info are set up before the view is created.
        SGAppState.initialize(context);
        LZS.initialize(context);
        SGSettings.load(context);
        SGDeviceInfo.initialize(context);

        view = new SGGLSurfaceView(context);
        view.layout(0, 0, W, H);
        view.SetHudEventListener(listener);
        // The renderer is taken from the view's private field so its callbacks can be called
        // directly.
        renderer = ReflectionHelpers.getField(view, "mRenderer");

        // One create, one resize to W by H and one frame are what build the HUD and fire
        // OnRendererReady once.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, W, H);
        renderer.onDrawFrame(null);
    }

    @Test
    public void surfaceCallbacksBuildHudAndReportReady() {
        assertNotNull(renderer.mHud);
        assertEquals(1, ready);
    }

    @Test
    public void touchOnPlusButtonReachesListener() {
        // The plus button sits at x = -0.5 + 0.072, y = -(0.5·h/w - inset) + 0.176 (CompassHud).
        float x = 0.072f * W;
        // HUD units have a width of 1, so they are scaled by W and measured up from the bottom
        // edge. With an inset of 0 this gives x = 34.56 and y = 800 - 0.176 * 480 = 715.52 pixels.
        float y = H - (SGDeviceInfo.inset_max() + 0.176f) * W;
        long t = SystemClock.uptimeMillis();
        // A down followed by an up at the same point 50 ms later is one tap; it must count once
        // for plus and never for minus.
        view.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(1, plus);
        assertEquals(0, minus);
    }

    @Test
    public void screenShotHandsBitmapOfViewSize() throws InterruptedException {
        final Bitmap[] got = new Bitmap[1];
        view.doScreenShot(new SGGLRenderer.BitmapListener() {
            public void onBitmapReady(Bitmap bitmap) { got[0] = bitmap; }
        });
        // The shot runs on the view's GL thread and is posted back to the main looper.
        for (int i = 0; i < 500 && got[0] == null; i++) {
            // The wait allows at most 500 rounds of 10 ms, about 5 s, before giving up.
            Thread.sleep(10);
            // Running the main looper delivers the callback posted from the GL thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(got[0]);
        assertEquals(W, got[0].getWidth());
        assertEquals(H, got[0].getHeight());
    }
}
