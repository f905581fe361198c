/*
 * Wraps a location fix as a flat point with optional altitude, bearing and speed. Callers fill in
 * the deltas to the previous fix with computeDeltasFrom. Each instance takes a process-wide
 * increasing sequence number from a shared atomic counter, so instances can be ordered by when
 * they were created. Debug info set by a filter is exposed as the reason only after publish() is
 * called.
 */
package au.com.melmeren.point.net.engine.lufilter

import android.location.Location
import au.com.melmeren.model.geo.Point
import java.util.concurrent.atomic.AtomicLong

/**
 * A location fix as the engine, the filters and the stores use it. Speed, bearing and the deltas
 * read -1 when unknown (the deviation -1000).
 */
class LocationUpdate(
    val time: Long,
    latitude: Double,
    longitude: Double,
    val accuracy: Float,
    val provider: String?
) {
    val point = Point(latitude, longitude)
    var altitude: Double? = null
    var altitudeAccuracy: Float? = null
    var bearing: Float = -1f
    var speed: Float = -1f
    /**
     * Assigned once at construction from the companion counter. The first instance in the process
     * gets 1.
     */
    val sequenceNumber: Long = counter.incrementAndGet()

    /** Course in degrees (the fix's bearing), -1 when unknown. */
    val heading: Double get() = bearing.toDouble()
    /** Metres from the previous update, -1 when unknown. */
    var distance: Double = -1.0
        private set
    /** Milliseconds since the previous update, -1 when unknown. */
    var timeGap: Long = -1
        private set
    /** Change of accuracy in metres from the previous update, -1000 when unknown. */
    var deviation: Double = -1000.0
        private set
    var state: UpdateState? = null
    private var debugInfo: String? = null
    private var published = false

    /**
     * Optional fields are copied only when the Location reports them, so absent values keep their
     * unknown defaults.
     */
    constructor(location: Location) : this(location.time, location.latitude, location.longitude, location.accuracy, location.provider) {
        if (location.hasAltitude()) altitude = location.altitude
        if (location.hasVerticalAccuracy()) altitudeAccuracy = location.verticalAccuracyMeters
        if (location.hasBearing()) bearing = location.bearing
        if (location.hasSpeed()) speed = location.speed
    }

    fun distanceTo(other: LocationUpdate): Double = point.getDistanceTo(other.point)

    fun computeDeltasFrom(previous: LocationUpdate) {
        distance = distanceTo(previous)
        // The result is negative if previous has a later time than this fix.
        timeGap = time - previous.time
        // Positive when accuracy got worse: 20 m after 5 m gives 15.
        deviation = (accuracy - previous.accuracy).toDouble()
    }

    fun setDebugInfo(info: String?) {
        debugInfo = info
    }

    /** Marks the update as published; its debug info is then its reason. */
    fun publish() {
        published = true
    }

    /** The filter's debug info of a published update, else null. */
    fun getReason(): String? = if (published) debugInfo else null

    companion object {
        private val counter = AtomicLong()
    }
}
