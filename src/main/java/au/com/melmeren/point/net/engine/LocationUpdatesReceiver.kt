/*
 * Handles location-update broadcasts: other actions are ignored, and each extracted LocationResult
 * goes to the LocationEngine singleton. With no active session but geo-triggering work enqueued,
 * the session is resumed first.
 */
package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult

/**
 * Receiver handling updates received from [FusedLocationProviderClient].
 */
class LocationUpdatesReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_PROCESS_UPDATES != intent.action) return
        if (TrackingSession.active.not() && ServiceManagerWorker.getInstance(context).isGeoTriggeringEnqueued) {
            // Auto start point service from a cleared state
            TrackingSession.getInstance(context.applicationContext).onSessionResumed()
            TrackingSession.verbose = true
        }
        // An intent with no result returns here, after any session resume above has already run.
        val result = LocationResult.extractResult(intent) ?: return
        LocationEngine.getInstance(context.applicationContext).onLocationResult(result)
    }

    companion object {
        internal const val ACTION_PROCESS_UPDATES = "au.com.melmeren.point.net.engine.PROCESS_UPDATES"
    }
}
