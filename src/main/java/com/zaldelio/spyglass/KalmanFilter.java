package com.zaldelio.spyglass;

public class KalmanFilter {
    private double timestamp;
    public double Q, X, P, R, K;

    public KalmanFilter() {
        timestamp = 0;
        Q = 0;
        X = 0;
        P = 0;
        R = 0;
        K = 0;
    }

    /**
     * Sets X to v directly instead of blending it; only P grows, by a²·dt. The first call only
     * stamps the time.
     */
    public void predict(double v, double a) {
        double currentTime = Globals.CurrentTime();
        if (timestamp == 0) {
            timestamp = currentTime;
            Q = a * a;
            X = v;
            P = Q;
            return;
        }

        double dt = currentTime - timestamp;
        timestamp = currentTime;
        Q = a * a * dt;
        X = v;
        P += Q;
    }

    /**
     * If P is 1 after adding Q and a is 1, then R is 1 and K is 0.5, so X moves halfway to z and P
     * halves. dt counts from the last predict or measure.
     */
    public void measure(double z, double a) {
        if (timestamp == 0) {
            predict(z, a);
            return;
        }

        double currentTime = Globals.CurrentTime();
        double dt = currentTime - timestamp;
        timestamp = currentTime;
        Q = a * a * dt;
        P += Q;
        R = a * a;
        K = P / (P + R);
        X += K * (z - X);
        P *= (1 - K);
    }
}
