/*
 * Requests fused location updates delivered through the given PendingIntent rather than a
 * callback, letting the provider batch results for up to five minutes.
 */
package au.com.melmeren.point.background

import android.app.PendingIntent
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest

class PendingIntentLocationUpdater(
    private val client: FusedLocationProviderClient,
    private val backgroundIntent: PendingIntent,
    locationUpdateCallback: LocationListener
) : LocationProvider(locationUpdateCallback) {
    /**
     * Changes the caller's builder, so the five-minute batching delay stays set on it after this
     * call.
     */
    override fun startUpdates(locationRequest: LocationRequest.Builder) {
        // 5 minutes
        locationRequest.setMaxUpdateDelayMillis(300000L)
        isRunning = true
        client.requestLocationUpdates(locationRequest.build(), backgroundIntent)
    }

    override fun stopUpdates(function: (() -> Unit)?) {
        isRunning = false
        client.removeLocationUpdates(backgroundIntent)
            .addOnCompleteListener { function?.invoke() }
    }
}
