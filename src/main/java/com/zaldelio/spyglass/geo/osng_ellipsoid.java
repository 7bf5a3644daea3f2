package com.zaldelio.spyglass.geo;

// Ellipsoid axes (m) and flattening for the osng datum conversions.
class osng_ellipsoid {
    final double a, b, f;

    osng_ellipsoid(double a, double b, double f) {
        this.a = a;
        this.b = b;
        this.f = f;
    }
}
