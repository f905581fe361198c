/*
 * Stand-in for the Play services tasks library, used by the location stand-in, which hands on to the platform's
 * android.location.LocationManager. The SDK only creates a token to pass along; it never cancels.
 */
package com.google.android.gms.tasks;

/**
 * Lacks Play services' cancel(), so its token can never be cancelled.
 */
public class CancellationTokenSource {
    private final CancellationToken token = new CancellationToken();

    public CancellationToken getToken() {
        return token;
    }
}
