/*
 * Stand-in for the Play services location client: hands on to the platform's android.location.LocationManager.
 * Each fix the platform reports for a request reaches onLocationResult on the request's looper.
 */
package com.google.android.gms.location;

/**
 * Play services' LocationCallback also has onLocationAvailability, which this stub lacks.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
