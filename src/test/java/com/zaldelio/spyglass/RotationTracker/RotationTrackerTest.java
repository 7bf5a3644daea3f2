/*
 * Registers rotation-vector, gyroscope, accelerometer and magnetometer sensors with Robolectric's
 * sensor manager, then sends synthetic events to whichever listeners the tracker has registered.
 * attitude turns an azimuth and elevation into rotation-vector values, and azimuthElevation turns
 * the tracker's DeviceMotion back into degrees, so each test compares the angles it put in against
 * those read back.
 */
package com.zaldelio.spyglass.RotationTracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zaldelio.spyglass.SGMatrix3;
import com.zaldelio.spyglass.SGVector3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// RotationTracker fed through Robolectric's sensor manager, read back the way ActivityMain.update() does.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RotationTrackerTest {
    private ShadowSensorManager sensors;
    private Sensor rotation, gyro, magnetometer;

    @Before
    public void setUp() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors = Shadows.shadowOf(sm);
        sensors.addSensor(rotation = sensor(Sensor.TYPE_ROTATION_VECTOR));
        sensors.addSensor(gyro = sensor(Sensor.TYPE_GYROSCOPE));
        sensors.addSensor(sensor(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(magnetometer = sensor(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * A sensor with only its type set.
     */
    private static Sensor sensor(int type) {
        return SensorBuilder.newBuilder().setType(type).build();
    }

    // rotation vector (x, y, z of the unit quaternion, w >= 0) of a portrait device whose camera looks at az/el
    private static float[] attitude(double azDeg, double elDeg) {
        double a = Math.toRadians(azDeg), e = Math.toRadians(elDeg);
        double[] x = {Math.cos(a), -Math.sin(a), 0};                                            // device x in ENU
        double[] y = {-Math.sin(e) * Math.sin(a), -Math.sin(e) * Math.cos(a), Math.cos(e)};      // device y
        double[] z = {-Math.cos(e) * Math.sin(a), -Math.cos(e) * Math.cos(a), -Math.sin(e)};     // device z = -camera
        // Trace-based matrix-to-quaternion conversion: w = sqrt(1 + trace) / 2 is never negative,
        // and the other parts are divided by 4w; at az 0, el 0 the trace is 1, so w ≈ 0.707 and x
        // = (1 - (-1)) / 2.828 ≈ 0.707, a quarter turn about x.
        double w = Math.sqrt(1 + x[0] + y[1] + z[2]) / 2;
        return new float[]{(float) ((y[2] - z[1]) / (4 * w)), (float) ((z[0] - x[2]) / (4 * w)), (float) ((x[1] - y[0]) / (4 * w))};
    }

    private void send(Sensor s, float[] values, long ns) {
        // The timestamp is in nanoseconds.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).setTimestamp(ns).build());
    }

    // ActivityMain.update(): elevation from gravity, azimuth from rotation_about_gravity
    private static double[] azimuthElevation(DeviceMotion dm) {
        SGVector3 g = SGVector3.mulm3(new SGVector3(dm.gravity), SGMatrix3.identity());
        // Elevation is 90 minus the angle between gravity and the device's z axis; gravity
        // straight along z gives 90.
        double el = 90 - Math.toDegrees(Math.atan2(Math.sqrt(g.x * g.x + g.y * g.y), g.z));
        SGVector3 up = SGVector3.make(0, 1, 0), ref = SGVector3.make(0, 0, -1);
        // Picks ref or up as the axis to carry through the rotation matrix, depending on how far
        // normalised gravity's z part is from ±1.
        SGVector3 enu = SGVector3.mulm3(Math.abs(SGVector3.normalize(g).z) < 0.981627183447664 ? ref : up,
                SGMatrix3.mulm3(dm.rotationMatrix, SGMatrix3.identity()));
        // Both vectors are projected onto the plane normal to ref; up is already normal to ref, so
        // nenu is just up.
        SGVector3 nenu = SGVector3.normalize(SGVector3.sub(up, SGVector3.muls(SGVector3.dot(up, ref), ref)));
        SGVector3 nref = SGVector3.normalize(SGVector3.sub(enu, SGVector3.muls(SGVector3.dot(enu, ref), ref)));
        // atan2 of the cross product's length over the dot product gives the unsigned angle, 0 to
        // 180°; the next line signs it by which way the cross product points along ref.
        double phi = Math.toDegrees(Math.atan2(SGVector3.magnitude(SGVector3.cross(nenu, nref)), SGVector3.dot(nenu, nref)));
        return new double[]{SGVector3.dot(ref, SGVector3.cross(nenu, nref)) < 0 ? -phi : phi, el};
    }

    @Test
    public void rotationVectorGivesAzimuthAndElevation() {
        RotationTracker tracker = RotationTracker.createFromContext(RuntimeEnvironment.getApplication());
        tracker.startTracking();
        // Timestamp 1 ns; a single rotation vector sets the attitude.
        send(rotation, attitude(60, 20), 1);
        double[] ae = azimuthElevation(tracker.getDeviceMotion());
        assertEquals(60, ae[0], 0.05);
        assertEquals(20, ae[1], 0.05);
    }

    @Test
    public void gyroTurnsAzimuthAfterTheFirstRotationVector() { // 0.5 rad/s about up for 0.99 s turns north to the west
        RotationTracker tracker = RotationTracker.createFromContext(RuntimeEnvironment.getApplication());
        tracker.startTracking();
        send(rotation, attitude(0, 0), 1);
        // 100 gyro samples 10 ms apart, from 10 ms to 1000 ms, span 0.99 s; 0.5 rad/s over that is
        // 0.495 rad, about 28.4° of azimuth.
        for (int i = 0; i < 100; i++) send(gyro, new float[]{0, 0.5f, 0}, 10000000L * (i + 1));
        double[] ae = azimuthElevation(tracker.getDeviceMotion());
        assertEquals(-Math.toDegrees(0.495), ae[0], 0.05);
        assertEquals(0, ae[1], 0.05);
    }

    @Test
    public void magnetometerAccuracyReachesTheTracker() {
        RotationTracker tracker = RotationTracker.createFromContext(RuntimeEnvironment.getApplication());
        tracker.startTracking();
        assertTrue(tracker.hasMotion());
        // Reports high accuracy to every listener registered for the magnetometer, as the sensor
        // manager would.
        for (SensorEventListener l : sensors.getListeners())
            if (sensors.hasListener(l, magnetometer)) l.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(5, tracker.getDeviceMotion().magneticAccuracy);
        tracker.stopTracking();
        // Stopping tracking unregisters every listener the tracker registered.
        assertEquals(0, sensors.getListeners().size());
    }
}
