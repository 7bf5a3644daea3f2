// Stand-in for Google Play services location.LocationServices: entry point to the LocationManager-backed fused client.
package com.google.android.gms.location;

import android.app.Activity;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    private LocationServices() { }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
