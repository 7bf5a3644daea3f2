package com.zaldelio.spyglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.billingclient.api.PaidStandIn;
import com.zaldelio.spyglass.Billing.SGBillingHelper;
import com.zaldelio.spyglass.glClasses.SGGLLayout;
import com.zaldelio.spyglass.glClasses.SGGLRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app as a user does: the manifest's launcher activity, then the activity it starts.
 * The static helpers do the host's part (permissions, sensors, GPS, the GL thread) for other tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The last started ActivityMain's controller (pause/resume; never destroy: onDestroy ends the JVM). */
    public static ActivityController<ActivityMain> controller;
    /** The activity the launcher (or the VIEW intent) started. */
    public static Activity splash;

    /** Device with GPS, compass and accelerometer (no gyroscope); permissions granted; launcher → ActivityMain, first frame drawn. */
    public static ActivityMain launch() {
        return launch(false);
    }

    /** As launch(); pro: the billing stand-in owns the pro product (test side only), so the app upgrades itself. */
    public static ActivityMain launch(boolean pro) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ActivityMain main = start(null, pro);
        drawFrame(main);
        return main;
    }

    /** Opens a link (or a file's content:// uri with its type set) with the app, as another app does; grants nothing. */
    public static ActivityMain start(Intent view) {
        return start(view, false);
    }

    /** Sets the device up and starts the launcher activity (view null) or the activity the VIEW intent resolves to. Grants nothing. */
    public static ActivityMain start(Intent view, boolean pro) {
        Application app = RuntimeEnvironment.getApplication();
        resetStatics();
        if (pro) PaidStandIn.own("com.zaldelio.spyglass.iap.pro");
        // no gyroscope unless the test set its feature: with one, RotationTracker takes the first rotation vector after
        // each (re)start whole and then turns only with gyro readings
        for (String f : new String[]{PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_SENSOR_COMPASS,
                PackageManager.FEATURE_SENSOR_ACCELEROMETER})
            shadowOf(app.getPackageManager()).setSystemFeature(f, true);
        boolean gyro = app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE); // a test may add one
        for (int type : new int[]{Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, gyro ? Sensor.TYPE_GYROSCOPE : -1})
            if (type != -1) shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(SensorBuilder.newBuilder().setType(type).build());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        connectNetworks();

        Intent launcher = view != null ? view : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(launcher, 0);
        assertNotNull("no activity for " + launcher, ri);
        try {
            splash = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the launcher activity started nothing", next);
        controller = Robolectric.buildActivity(ActivityMain.class, next).setup();
        idle(100);
        return controller.get();
    }

    /** Connected Wi-Fi and mobile networks, named as a device names them (Robolectric's have no type name, which the online check reads). */
    public static void connectNetworks() {
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        for (Object[] t : new Object[][]{{ConnectivityManager.TYPE_WIFI, "WIFI"}, {ConnectivityManager.TYPE_MOBILE, "MOBILE"}}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, (Integer) t[0], 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", t[1]);
            net.setNetworkInfo((Integer) t[0], info);
        }
    }

    /** Static singletons keep state across tests in one JVM: start each launch from a fresh device. */
    static void resetStatics() {
        PaidStandIn.clear(); // the billing stand-in owns nothing: lite
        ReflectionHelpers.setStaticField(SGBillingHelper.class, "instance", null);
        ReflectionHelpers.<List<?>>getStaticField(SGBillingHelper.class, "purchaseListeners").clear();
        ReflectionHelpers.setStaticField(SGDeviceInfo.class, "sharedInfo", null);
        ReflectionHelpers.setStaticField(SGSettings.class, "pois", null);
        // SGAppState: the instance, the fix, the HUD strings and their caches
        for (java.lang.reflect.Field f : SGAppState.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m) || f.getType() == float.class) continue;
            f.setAccessible(true);
            try {
                f.set(null, f.getType() == double.class ? (Object) 0.0 : f.getType() == boolean.class ? (Object) false
                        : f.getType() == int.class ? (Object) 0 : null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stored settings as an earlier run left them (a first run resets them all): add keys, then commit(). */
    public static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("version", "3.9.9").putInt("buildVersion", 43);
    }

    /** A back camera (call before launch; camera2 through Robolectric's CameraManager). */
    public static void addBackCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(c);
        sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    /** Runs the main looper for ms of clock time (the motion loop ticks every ~23 ms). */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The HUD eases by the wall clock (System.currentTimeMillis): let ms of it pass while the motion loop runs. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(25);
        } while (System.currentTimeMillis() < end);
    }

    /** A GPS fix (altitude above the ellipsoid, accuracy 4 m, vertical 6 m) through the GPS provider. */
    public static Location feedLocation(double lat, double lon, double alt, double speed, double bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed((float) speed);
        l.setBearing((float) bearing);
        l.setAccuracy(4);
        l.setVerticalAccuracyMeters(6);
        feedLocation(l);
        return l;
    }

    /** Hands a fix to the GPS provider as the host's location service does; its time is the wall clock the app measures with. */
    public static void feedLocation(Location l) {
        idle(5000); // the app asks for a fix every 5 s
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle(50);
    }

    private static double[] turn(int axis, double rad) { // unit quaternion (w, x, y, z) of a turn about a world axis
        double[] q = {Math.cos(rad / 2), 0, 0, 0};
        q[1 + axis] = Math.sin(rad / 2);
        return q;
    }

    private static double[] mul(double[] p, double[] q) {
        return new double[]{p[0] * q[0] - p[1] * q[1] - p[2] * q[2] - p[3] * q[3], p[0] * q[1] + p[1] * q[0] + p[2] * q[3] - p[3] * q[2],
                p[0] * q[2] - p[1] * q[3] + p[2] * q[0] + p[3] * q[1], p[0] * q[3] + p[1] * q[2] - p[2] * q[1] + p[3] * q[0]};
    }

    /** Sensor readings for a portrait device whose camera looks at azimuth/elevation (magnetic north), turned by roll. */
    public static void feedAttitude(double azimuth, double elevation, double roll) {
        // device → east-north-up: upright facing north is +90° about east; then elevation, azimuth (clockwise), roll about the camera axis
        double[] q = mul(mul(turn(2, -Math.toRadians(azimuth)), turn(0, Math.toRadians(90 + elevation))), turn(2, Math.toRadians(roll)));
        double s = q[0] < 0 ? -1 : 1; // the rotation vector's w is taken as >= 0
        float[] rv = {(float) (s * q[1]), (float) (s * q[2]), (float) (s * q[3]), (float) (s * q[0])};
        float[] up = {(float) (9.81 * 2 * (q[1] * q[3] - q[0] * q[2])), (float) (9.81 * 2 * (q[2] * q[3] + q[0] * q[1])),
                (float) (9.81 * (1 - 2 * (q[1] * q[1] + q[2] * q[2])))}; // at rest the accelerometer reads the reaction to gravity
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        long ns = SystemClock.elapsedRealtimeNanos();
        Sensor mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        for (android.hardware.SensorEventListener l : shadow.getListeners())
            if (shadow.hasListener(l, mag)) l.onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), up).setTimestamp(ns).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), rv).setTimestamp(ns + 1).build());
        settle(300); // the HUD eases to a new attitude over 0.2 s
    }

    /** The GL thread's part: surface created and sized to the GL view, one frame drawn; then the posted ready message runs. */
    public static SGGLRenderer drawFrame(ActivityMain main) {
        SGGLLayout gl = main.findViewById(R.id.gl_layout);
        SGGLRenderer renderer = ReflectionHelpers.getField(gl.mGLView, "mRenderer");
        if (renderer.mHud == null) {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, Math.max(1, gl.mGLView.getWidth()), Math.max(1, gl.mGLView.getHeight()));
        }
        renderer.onDrawFrame(null);
        idle(50);
        return renderer;
    }

    /** Draws the window into a PNG (the GL surface itself draws nothing under Robolectric). */
    public static File screenshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void launchShowsHud() throws Exception {
        ActivityMain main = launch();
        assertTrue(splash instanceof ActivitySplash && splash.isFinishing());
        feedLocation(46.0, 7.0, 1500, 0, 0);
        feedAttitude(45, 10, 0);
        drawFrame(main);
        assertEquals(View.GONE, main.findViewById(R.id.splash_view).getVisibility());
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(((SGGLLayout) main.findViewById(R.id.gl_layout)).mGLView, "mRenderer"), "mHud"));
        assertTrue(main.findViewById(R.id.gl_layout).isShown());
        assertTrue(screenshot(main, "target/screen.png").length() > 0);
    }
}
