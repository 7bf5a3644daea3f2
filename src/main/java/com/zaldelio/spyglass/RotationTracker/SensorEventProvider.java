/*
 * Wraps one SensorManager as a single fan-out point for the motion sensors. The constructor looks
 * up the rotation vector, the gyroscope (calibrated, else uncalibrated), the accelerometer and the
 * magnetometer. start registers this object for whichever of them exist at game rate, and stop
 * drops them all. Each event or accuracy change that arrives is handed on unchanged to every
 * listener in the list.
 */
package com.zaldelio.spyglass.RotationTracker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.CopyOnWriteArrayList;

// Registers the motion sensors with the SensorManager and passes their events on to the listeners.
public class SensorEventProvider implements SensorEventListener
{
    private final SensorManager sensorManager;
    /**
     * Any of these is null when the device has no such sensor; start skips the nulls, and useGyro
     * and useRotation report on two of them.
     */
    private final Sensor rotation, gyro, accelerometer, magnetometer;
    /**
     * Dispatch iterates over a snapshot of the list, so a listener can register or unregister,
     * even itself, while an event is being passed on.
     */
    private final CopyOnWriteArrayList<SensorEventListener> listeners = new CopyOnWriteArrayList<>();

    public SensorEventProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // the calibrated gyroscope is preferred; RotationTracker handles the uncalibrated one too
        Sensor g = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gyro = g != null ? g : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // registered only so that its accuracy changes reach the listeners
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public boolean useGyro() { return gyro != null; }

    public boolean useRotation() { return rotation != null; }

    /**
     * Adding the same listener twice still delivers each event to it only once.
     */
    public void registerListener(SensorEventListener listener) { listeners.addIfAbsent(listener); }

    public void unregisterListener(SensorEventListener listener) { listeners.remove(listener); }

    public void start() {
        for (Sensor s : new Sensor[]{rotation, gyro, accelerometer, magnetometer})
            if (s != null) sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * The listener list is kept, so a later start resumes delivery to the same listeners without
     * registering them again.
     */
    public void stop() { sensorManager.unregisterListener(this); }

    @Override
    public void onSensorChanged(SensorEvent event) {
        for (SensorEventListener l : listeners) l.onSensorChanged(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        for (SensorEventListener l : listeners) l.onAccuracyChanged(sensor, accuracy);
    }
}
