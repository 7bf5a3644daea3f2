package com.zaldelio.spyglass;

// Shared angle conversions, the clock and the debug location track.
public class Globals {

    public static double DegreesToRadians(double degrees) { return degrees * Math.PI / 180.0; }
    public static double RadiansToDegrees(double radians) { return radians * 180.0 / Math.PI; }

    // 6400 mils to the circle.
    public static double DegreesToMils(double degrees) { return degrees * 6400.0 / 360.0; }
    public static double MilsToDegrees(double mils) { return mils * 360.0 / 6400.0; }

    // Seconds since the Unix epoch, never 0 (KalmanFilter treats 0 as unset). Same value as
    // SGDeviceInfo.timeIntervalSinceReferenceDate(), without loading that Android-bound class.
    public static double CurrentTime() { return System.currentTimeMillis() / 1000.0; }

    // Shortest separation of two angles in radians, 0..PI.
    public static double Distance(double a, double b) {
        double d = Math.abs(a - b) % (2.0 * Math.PI);
        return d > Math.PI ? 2.0 * Math.PI - d : d;
    }

    // Debug track for ActivityMain.debugLocation: 5-tuples of lat, lon (deg), speed (m/s),
    // bearing (deg), time (s). A short walk north along Whitehall, one fix a second.
    public static double[] coordinates = {
            51.504000, -0.126400, 1.4, 0.0, 0.0,
            51.504013, -0.126400, 1.4, 0.0, 1.0,
            51.504025, -0.126400, 1.4, 0.0, 2.0,
            51.504038, -0.126400, 1.4, 0.0, 3.0,
    };
}
