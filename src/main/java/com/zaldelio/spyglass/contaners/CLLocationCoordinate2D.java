/*
 * Mutable latitude/longitude pair with an optional altitude, copied field by field between
 * instances and clamped into degree ranges by validate.
 */
package com.zaldelio.spyglass.contaners;

import com.zaldelio.spyglass.SGLog;

public class CLLocationCoordinate2D {
    public double latitude;
    public double longitude;
    /**
     * Null means no altitude; altitude() then reports 0, so hasAltitude is the only way to tell a
     * missing altitude from zero.
     */
    private Double altitude = null;

    public CLLocationCoordinate2D() {
        this.latitude = 0;
        this.longitude = 0;
    }

    public CLLocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public CLLocationCoordinate2D(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public CLLocationCoordinate2D(CLLocationCoordinate2D other) {
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.altitude = other.altitude;
    }

    public boolean hasAltitude() {
        return altitude != null;
    }

    public double altitude() {
        return altitude == null ? 0 : altitude;
    }

    /**
     * Passing null clears the altitude.
     */
    public void setAltitude(Double value) {
        this.altitude = value;
    }

    public void copyFrom(CLLocationCoordinate2D other) {
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.altitude = other.altitude;
    }

    /**
     * Reverse of copyFrom; the same Double altitude object ends up in both instances.
     */
    public void copyTo(CLLocationCoordinate2D other) {
        other.latitude = this.latitude;
        other.longitude = this.longitude;
        other.altitude = this.altitude;
    }

    /**
     * Clamps each out-of-range value to its nearest bound and logs it, returning false if anything
     * changed; latitude 95.0 becomes 90.0 and the result is false. NaN fails every comparison, so
     * it stays and the result is true.
     */
    public boolean validate(){
        boolean result = true;
        if (latitude < -90.0) {
            SGLog.e("wrong latitude: " + latitude);
            latitude = -90.0;
            result = false;
        }
        if (latitude > 90.0) {
            SGLog.e("wrong latitude: " + latitude);
            latitude = 90.0;
            result = false;
        }
        if (longitude < -180.0) {
            SGLog.e("wrong longitude: " + longitude);
            longitude = -180.0;
            result = false;
        }
        if (longitude > 180.0) {
            SGLog.e("wrong longitude: " + longitude);
            longitude = 180.0;
            result = false;
        }
        return result;
    }
}
