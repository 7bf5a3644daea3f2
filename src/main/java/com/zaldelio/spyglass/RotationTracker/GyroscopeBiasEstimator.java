package com.zaldelio.spyglass.RotationTracker;

// Learns the gyroscope's constant offset from the readings taken while the device is still.
public class GyroscopeBiasEstimator
{
    // Still means: accelerometer within ACC_STILL m/s^2 and gyro within GYRO_STILL rad/s of their
    // running means for STILL_NS, and the gyro mean small enough to be an offset, not a slow turn.
    private static final double ACC_STILL = 0.35, GYRO_STILL = 0.03, MAX_BIAS = 0.1;
    private static final double MEAN_TAU = 1.0, BIAS_TAU = 2.0; // seconds
    private static final long STILL_NS = 1000000000L;

    private final Vector3d accMean = new Vector3d(), gyroMean = new Vector3d(), bias = new Vector3d();
    private long accTime, gyroTime, accMovedAt, gyroMovedAt; // ns; time 0 = no sample yet

    public void reset() {
        bias.setZero();
        accTime = gyroTime = 0;
    }

    public void processAccelerometer(Vector3d acc, long ns) {
        if (approach(accMean, acc, accTime, ns, MEAN_TAU) > ACC_STILL || accTime == 0) accMovedAt = ns;
        accTime = ns;
    }

    public void processGyroscope(Vector3d gyro, long ns) {
        if (approach(gyroMean, gyro, gyroTime, ns, MEAN_TAU) > GYRO_STILL || gyroTime == 0) gyroMovedAt = ns;
        double meanRate = Math.sqrt(gyroMean.x * gyroMean.x + gyroMean.y * gyroMean.y + gyroMean.z * gyroMean.z);
        if (accTime != 0 && accTime - accMovedAt >= STILL_NS && ns - gyroMovedAt >= STILL_NS && meanRate < MAX_BIAS)
            approach(bias, gyro, gyroTime, ns, BIAS_TAU);
        gyroTime = ns;
    }

    public void getGyroBias(Vector3d out) {
        out.set(bias);
    }

    // Moves mean toward v by dt/tau (the first sample sets it) and returns |v - mean| before the move.
    private static double approach(Vector3d mean, Vector3d v, long lastNs, long ns, double tau) {
        if (lastNs == 0) mean.set(v);
        double dx = v.x - mean.x, dy = v.y - mean.y, dz = v.z - mean.z;
        double k = Math.min(1.0, (ns - lastNs) * 1e-9 / tau);
        mean.set(mean.x + k * dx, mean.y + k * dy, mean.z + k * dz);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
