/*
 * Stand-in for Google Play services' fused location (play-services-location), which asks the
 * Google Play services app that these machines lack. See FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
