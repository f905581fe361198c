/*
 * A shared base for location providers. Subclasses own starting and stopping. handleLocationResult
 * and deliverResult feed every location of a result to the listener in order, flagging all but the
 * last with isUpdating. isRunning can be read by anyone but is set only by subclasses.
 */
package au.com.melmeren.point.background

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

/**
 * Base of the fused location providers used by LocationEngine: subclasses start and stop the
 * requests, and every location of a result is handed to the listener in order.
 */
abstract class LocationProvider(private val locationUpdateCallback: LocationListener) {
    var isRunning = false
        protected set

    /**
     * True while the earlier locations of a batched result are being handed on; false for the
     * last (newest) one, so the engine's speed and mode decisions use only the newest fix.
     */
    var isUpdating = false
        private set

    abstract fun startUpdates(locationRequest: LocationRequest.Builder)

    abstract fun stopUpdates(function: (() -> Unit)?)

    /**
     * A non-null form of stopUpdates, for callers that always want a follow-up action.
     */
    fun stopUpdatesThen(function: () -> Unit) = stopUpdates(function)

    /** Hands on a result received outside this provider (the PendingIntent receiver). */
    fun deliverResult(locationResult: LocationResult) = handleLocationResult(locationResult)

    protected fun handleLocationResult(locationResult: LocationResult) {
        val locations = locationResult.locations
        locations.forEachIndexed { index, location ->
            isUpdating = index < locations.size - 1
            locationUpdateCallback.onLocationUpdate(location)
        }
        // Reset after the loop, so an empty result also leaves it false.
        isUpdating = false
    }
}
