// Stand-in for Google Play services location.LocationRequest (pre-21 style): interval settings handed on to LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval, fastestInterval; // only interval reaches LocationManager (as minTime)
    int priority;                   // GPS serves every priority

    public LocationRequest() { }

    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
}
