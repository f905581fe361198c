/*
 * Stand-in for the Play services tasks library, used by the location stand-in, which hands on to the platform's
 * android.location.LocationManager. A token from CancellationTokenSource; the SDK never cancels one.
 */
package com.google.android.gms.tasks;

/**
 * Has no isCancellationRequested or cancellation listeners, unlike Play services' abstract
 * CancellationToken.
 */
public class CancellationToken {
    CancellationToken() {
    }
}
