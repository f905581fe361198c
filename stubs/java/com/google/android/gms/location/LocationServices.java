/*
 * Stand-in for the Play services location client, which cannot run off a device with the Play services app.
 * It hands every request on to the platform's android.location.LocationManager (simulated by Robolectric's
 * ShadowLocationManager). Written from the SDK's calls; only what the SDK calls is here.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }
}
