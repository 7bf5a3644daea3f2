/*
 * Plain holder of twenty public double fields named by two letters, with no methods beyond its
 * constructors. The no-argument constructor sets every field to 0.0 in one chained assignment. The
 * twenty-argument constructor copies each parameter into the field of the same name, so arguments
 * must be passed in the order the fields are declared, from fl through dd.
 */
package com.zaldelio.spyglass;

public class XFOV {
    public double fl;
    public double fn;
    public double ps;
    public double px;
    public double py;
    public double sx;
    public double sy;
    public double ax;
    public double ay;
    public double ix;
    public double iy;
    public double zo;
    public double fx;
    public double fy;
    public double dx;
    public double dy;
    public double hd;
    public double ha;
    public double df;
    public double dd;

    public XFOV() {
        fl = fn = ps = px = py = sx = sy = ax = ay = ix = iy = zo = fx = fy = dx = dy = hd = ha = df = dd = 0.0;
    }

    public XFOV(double fl, double fn, double ps, double px, double py, double sx, double sy,
                double ax, double ay, double ix, double iy, double zo, double fx, double fy,
                double dx, double dy, double hd, double ha, double df, double dd) {
        this.fl = fl;
        this.fn = fn;
        this.ps = ps;
        this.px = px;
        this.py = py;
        this.sx = sx;
        this.sy = sy;
        this.ax = ax;
        this.ay = ay;
        this.ix = ix;
        this.iy = iy;
        this.zo = zo;
        this.fx = fx;
        this.fy = fy;
        this.dx = dx;
        this.dy = dy;
        this.hd = hd;
        this.ha = ha;
        this.df = df;
        this.dd = dd;
    }
}
