/*
 * Delivers fused location updates to a callback held by this object on the main looper, passing
 * each LocationResult to the inherited handleLocationResult.
 */
package au.com.melmeren.point.background

import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

class CallbackLocationUpdater(
    private val client: FusedLocationProviderClient,
    locationUpdateCallback: LocationListener
) : LocationProvider(locationUpdateCallback) {
    /**
     * The same callback instance is used for both the request and the removal, since
     * removeLocationUpdates identifies the updates to stop by it.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            handleLocationResult(locationResult)
        }
    }

    override fun startUpdates(locationRequest: LocationRequest.Builder) {
        isRunning = true
        client.requestLocationUpdates(
            locationRequest.build(),
            locationCallback,
            Looper.getMainLooper()
        )
    }

    /**
     * isRunning is cleared before removal finishes; the optional function runs once the removal
     * task completes, whether it succeeded or not.
     */
    override fun stopUpdates(function: (() -> Unit)?) {
        isRunning = false
        client.removeLocationUpdates(locationCallback)
            .addOnCompleteListener { function?.invoke() }
    }
}
