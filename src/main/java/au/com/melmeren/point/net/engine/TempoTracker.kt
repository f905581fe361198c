/*
 * Tracks the device's location for a time-limited session toward a destination and posts each
 * accepted fix as a notification. start moves state from Idle to Tracking, registers this object
 * as the location callback and schedules an expiry job. Fixes arrive in onLocationResult and pass
 * through onLocationChanged and validateLocation; accepted ones become update events that
 * notifyTempoEvent posts. stopTracking is the common exit: it reports errors, posts a stop event
 * for some reasons, unregisters, cancels the expiry job and returns to Idle. The state,
 * lastLocationTime and trackingJob fields are shared by the callback coroutines, the expiry job
 * and callers of start.
 */
package au.com.melmeren.point.net.engine

import android.location.Location
import android.os.Build
import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.TempoAlreadyInProgressError
import au.com.melmeren.point.TempoInvalidDestinationIdError
import au.com.melmeren.point.api.NotificationService
import au.com.melmeren.point.background.CoroutineDispatchers
import au.com.melmeren.point.data.NotificationSender
import au.com.melmeren.point.data.SendResult
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.net.engine.event.NotificationType
import au.com.melmeren.point.net.engine.event.TempoEventNotification
import au.com.melmeren.point.net.engine.event.TriggerEvent
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant

/**
 * Serves both as the callback handed to locationUpdater and as the scope for its own coroutines,
 * which is why this object is passed when registering and removing updates.
 */
class TempoTracker(
    private val locationUpdater: LocationUpdater,
    private val installRef: UUID,
    private val projectId: String,
    private val appData: DeviceInfoProvider,
    private val notificationService: NotificationService,
    private val logger: Logger,
    private val errorReporter: ErrorListener,
    private val updateIntervalSeconds: Long,
    private val expirySeconds: Long,
    private val dispatchers: CoroutineDispatchers = CoroutineDispatchers()
) : LocationCallback(), CoroutineScope {

    /**
     * Only Tracking lets fixes and stop requests do anything; start sets it, and the end of
     * stopTracking sets it back to Idle.
     */
    private var state: Destination = Destination.Idle

    /**
     * The expiry job from the latest start, cancelled during stopTracking.
     */
    private var trackingJob: Job? = null

    /**
     * Two thirds of the update interval, in milliseconds, with whole-second division first. For example,
     * 30 s gives 20000 ms and 4 s gives 2000 ms. Anything under 3 s gives 0, so no fix is dropped
     * for arriving too soon.
     */
    private val minIntervalMillis = (updateIntervalSeconds / 3) * 2 * 1000

    /**
     * Epoch milliseconds of the last fix turned into an update event; it starts at 0, so the first
     * fix's gap is its whole timestamp.
     */
    private var lastLocationTime: Long = 0

    /**
     * A bare Job with no dispatcher, so a launch without a dispatcher argument runs on
     * Dispatchers.Default, and every coroutine launched here is its child.
     */
    override val coroutineContext: CoroutineContext = Job()

    /**
     * Launches because onLocationChanged suspends; only the newest fix in each batch is handled.
     */
    override fun onLocationResult(locations: LocationResult) {
        launch {
            locations.lastLocation?.let { onLocationChanged(it) }
        }
    }

    /**
     * A second start while tracking gets TempoAlreadyInProgressError; otherwise the listener gets
     * null as success before any fix arrives.
     */
    fun start(destinationId: String, listener: TempoServiceStatusListener) {
        if (state is Destination.Tracking) {
            listener.onTempoResult(TempoAlreadyInProgressError())
            return
        }
        state = Destination.Tracking(
            destinationId = destinationId
        )

        // Updates are requested every quarter of the update interval, but validateLocation drops fixes
        // within two thirds of it. Only some of the requested fixes are therefore sent.
        locationUpdater.requestLocationUpdates(this, updateIntervalSeconds / 4)

        listener.onTempoResult(null)

        // start the job that will stop the location updates at the expiry time
        trackingJob = launch(dispatchers.defaultDispatcher) {
            delay(expirySeconds * 1000) //Expiry is in seconds need to convert to milliseconds
            stopTracking(TriggerEvent.TempoStopEvent.StopReason.EXPIRED)
        }
    }

    /**
     * lastLocationTime is set here, before the post is made, so a fix whose post fails still
     * counts for the interval check.
     */
    private suspend fun buildUpdateEvent(
        location: Location,
        destinationId: String
    ): TriggerEvent.TempoUpdateEvent {
        // verticalAccuracyMeters exists only from API 26, so older devices send 0.
        val verticalAccuracy =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.verticalAccuracyMeters else 0f
        val locationDetails = LocationDetails(
            longitude = location.longitude,
            latitude = location.latitude,
            horizontalAccuracy = location.accuracy,
            time = Instant.ofEpochMilli(location.time),
            altitude = location.altitude,
            verticalAccuracy = verticalAccuracy,
            bearing = location.bearing,
            speed = location.speed
        )

        lastLocationTime = location.time

        val appDataInfo = appData.refresh()

        return TriggerEvent.TempoUpdateEvent(
            destinationId,
            listOf(locationDetails),
            appDataInfo
        )
    }

    /**
     * Posts one event, tagged with the session's requestId as the trigger chain. A 403 error ends
     * the session as not enabled, and a response that isTempoNotFound rejects for this event type
     * ends it as an invalid destination.
     */
    private suspend fun notifyTempoEvent(event: TriggerEvent, tracking: Destination.Tracking) {
        // UUID.fromString throws IllegalArgumentException if projectId is not in UUID form.
        val response = NotificationSender.postNotification(
            TempoEventNotification(
                NotificationType.TEMPO,
                appInfo = appData.getAppInfo(),
                triggerEvents = listOf(event),
                installRef = installRef,
                deviceInfo = appData.getDeviceInfo(),
                projectId = UUID.fromString(projectId),
                triggerChainId = tracking.requestId
            ), notificationService, logger
        )

        if (response is SendResult.Error && response.code == "403") {
            stopTracking(TriggerEvent.TempoStopEvent.StopReason.TEMPO_NOT_ENABLED)
            return
        }

        if (isTempoNotFound(response, event.eventType)) {
            stopTracking(TriggerEvent.TempoStopEvent.StopReason.INVALID_DESTINATION_ID)
            return
        }
    }


    /**
     * Runs on the IO dispatcher and returns at once unless tracking, so a call after the session
     * is Idle does nothing.
     */
    suspend fun stopTracking(stopReason: TriggerEvent.TempoStopEvent.StopReason) = withContext(
        dispatchers.ioDispatcher
    ) {
        val tracking = state as? Destination.Tracking ?: return@withContext
        logger.log("StopTracking: $stopReason")

        // Error callbacks run on the main dispatcher; EXPIRED is both reported here and posted
        // below as a stop event.
        withContext(dispatchers.mainDispatcher) {
            when (stopReason) {
                TriggerEvent.TempoStopEvent.StopReason.INVALID_DESTINATION_ID -> {
                    errorReporter.onError(TempoInvalidDestinationIdError())
                }
                TriggerEvent.TempoStopEvent.StopReason.EXPIRED -> {
                    errorReporter.onError(BDTempoError("Tempo Expired"))
                }
                TriggerEvent.TempoStopEvent.StopReason.TEMPO_NOT_ENABLED -> {
                    errorReporter.onError(BDTempoError("Tempo Not Enabled"))
                }
                else -> { }
            }
        }

        // Both skipped reasons come only from a rejected post in notifyTempoEvent, so no stop
        // event is posted for them.
        when (stopReason) {
            TriggerEvent.TempoStopEvent.StopReason.INVALID_DESTINATION_ID, TriggerEvent.TempoStopEvent.StopReason.TEMPO_NOT_ENABLED -> {
                // do nothing
            }
            else -> {
                val appDataInfo = appData.refresh()

                notifyTempoEvent(
                    TriggerEvent.TempoStopEvent(
                        tracking.destinationId,
                        stopReason = stopReason,
                        applicationState = appDataInfo
                    ), tracking
                )
            }
        }

        // State stays Tracking until this last step, so fixes arriving during the stop post are
        // still processed.
        locationUpdater.removeLocationUpdates(this@TempoTracker)
        trackingJob?.cancel()
        state = Destination.Idle
    }

    /**
     * Checks run in this order. With a 30 s interval the minimum gap is 20000 ms: a fix at 35000
     * ms after the last send passes, one at 15000 ms is LOCATION_WITHIN_INTERVAL. With a 600 s
     * expiry, a fix exactly 600000 ms after start is TEMPO_TRACKING_EXPIRED.
     */
    fun validateLocation(
        location: Location,
        tempoStartTime: Long,
        lastSentLocationTime: Long,
        tempoExpiryTimeSeconds: Long
    ): LocationValidity {
        // Accuracy is a radius in meters, so a fix of exactly 100 still passes.
        if (location.accuracy > 100) {
            return LocationValidity.INACCURATE_LOCATION
        }

        val timeSinceLastUpdate = location.time - lastSentLocationTime

        if (timeSinceLastUpdate < minIntervalMillis) {
            return LocationValidity.LOCATION_WITHIN_INTERVAL
        }

        val durationSinceStart = location.time - tempoStartTime

        //Expiry is in seconds need to convert to milliseconds
        if (durationSinceStart >= tempoExpiryTimeSeconds * 1000) {
            return LocationValidity.TEMPO_TRACKING_EXPIRED
        }

        return LocationValidity.VALID_LOCATION

    }

    /**
     * Fixes that are inaccurate or come too soon fall into the else branch and are dropped without
     * a post.
     */
    suspend fun onLocationChanged(location: Location) = withContext(dispatchers.ioDispatcher) {
        val tracking = state
        if (tracking !is Destination.Tracking) {
            return@withContext
        }

        logger.log("TempoTracker onLocationChanged: $location")

        when (validateLocation(
            location,
            tracking.startTimeMillis,
            lastLocationTime,
            expirySeconds
        )) {
            LocationValidity.VALID_LOCATION -> {
                notifyTempoEvent(
                    buildUpdateEvent(location, tracking.destinationId),
                    tracking
                )
            }
            // A fix timestamped past the expiry can end the session before the delayed expiry job
            // fires.
            LocationValidity.TEMPO_TRACKING_EXPIRED -> {
                stopTracking(TriggerEvent.TempoStopEvent.StopReason.EXPIRED)
            }
            else -> { /*Do Nothing*/ }
        }
    }
}
