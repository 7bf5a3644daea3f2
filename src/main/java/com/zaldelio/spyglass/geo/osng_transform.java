package com.zaldelio.spyglass.geo;

// Helmert 7-parameter set: translations (m), rotations (rad), full scale factor (near 1).
class osng_transform {
    final double tx, ty, tz, rx, ry, rz, s;

    osng_transform(double tx, double ty, double tz, double rx, double ry, double rz, double s) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        this.s  = s;
    }
}
