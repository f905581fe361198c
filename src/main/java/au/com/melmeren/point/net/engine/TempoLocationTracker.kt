package au.com.melmeren.point.net.engine

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.HandlerThread
import androidx.core.app.ActivityCompat
import au.com.melmeren.point.LocationPermissionNotGrantedError
import au.com.melmeren.point.LocationServiceNotEnabledError
import au.com.melmeren.point.PointUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * LocationUpdater backed by the fused location provider, delivering results on a background
 * HandlerThread.
 */
class TempoLocationTracker(
    private val context: Context
) : LocationUpdater {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /** The thread of the current request, quit when the updates are removed. */
    private var handlerThread: HandlerThread? = null

    /**
     * Lint is suppressed because fine location permission is checked at runtime before requesting.
     */
    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(callback: LocationCallback, intervalSeconds: Long) {
        try {
            SessionLog.log("TempoTracker startTracking every: $intervalSeconds secs", context, true, true)

            // check that we have permission to access fine location, and broadcast an error if not
            val fineLocationPermissionCheck =
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            // Without fine location permission an error is broadcast and no request is made.
            if (fineLocationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                PointUtils.broadcastError(LocationPermissionNotGrantedError(), context)
            } else {

                // requesting location updates using the fused location provider

                // creating handlerThread to feed onLocationResult callbacks to, on a separate, non-UI thread
                val handlerThread = HandlerThread("Tempo location thread")
                // The thread must be started before its looper exists.
                handlerThread.start()
                this.handlerThread = handlerThread

                // Seconds are converted to milliseconds, and the minimum interval is half of that.
                // 5 s gives 5000 ms and a 2500 ms minimum; 1 s gives a 500 ms minimum.
                val tempoRequest = LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    intervalSeconds * 1000
                ).setMinUpdateIntervalMillis(intervalSeconds * 1000 / 2).build()

                fusedLocationClient.requestLocationUpdates(
                    tempoRequest,
                    callback,
                    handlerThread.looper
                )
            }

        }
        catch (exception: Exception) {
            // Any exception while requesting is reported as a location service error.
            PointUtils.broadcastError(LocationServiceNotEnabledError("Location provider error", true), context)
        }

    }

    /**
     * Order: remove the fused callback and quit its thread, clear the destination id, stop the
     * service, then refresh the notification.
     */
    override fun removeLocationUpdates(callback: LocationCallback) {
        // removing fused callback, and then stopping tempo service
        fusedLocationClient.removeLocationUpdates(callback)
        handlerThread?.quitSafely()
        ServiceManagerWorker.getInstance(context).tempoDestinationId = null
        context.stopService(Intent(context, TempoTrackingService::class.java))
        ServiceManagerWorker.getInstance(context).refreshNotification()
    }

}
