/*
 * Stand-in for the Play services location client: hands on to the platform's android.location.LocationManager.
 * The priorities are the platform's request qualities, so a request's priority is passed on unchanged.
 */
package com.google.android.gms.location;

/**
 * Unlike Play services' Priority, this stub defines no PRIORITY_PASSIVE.
 */
public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = android.location.LocationRequest.QUALITY_HIGH_ACCURACY;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
    public static final int PRIORITY_LOW_POWER = android.location.LocationRequest.QUALITY_LOW_POWER;

    private Priority() {
    }
}
