package au.com.melmeren.point.net.engine.event

import org.threeten.bp.Instant

/**
 * destinationId may be null; an update need not name a destination.
 */
interface TempoUpdate {

    /** Time when the update event occurred. */
    val eventTime: Instant

    /** Time when the update event occurred in local time. */
    val localEventTime: String

    /** Identifier of destination related to the trigger */
    val destinationId: String?
}
