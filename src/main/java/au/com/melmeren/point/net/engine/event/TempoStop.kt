package au.com.melmeren.point.net.engine.event

import org.threeten.bp.Instant

/**
 * destinationId may be null, so callers must handle stops without a destination.
 */
interface TempoStop {
    /** Time when the stop event occurred. */
    val eventTime: Instant

    /** Time when the stop event occurred in local time. */
    val localEventTime: String

    /** Reason for stopping tempo. */
    val stopReason: TriggerEvent.TempoStopEvent.StopReason

    /** Identifier of destination related to the trigger */
    val destinationId: String?

}
