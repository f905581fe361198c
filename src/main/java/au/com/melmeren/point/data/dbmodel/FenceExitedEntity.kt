/*
 * Exit counterpart of the fence-entered record: along with the fence and time fields, it stores
 * distance, distanceRequired and dwellTime, and it implements FenceExited.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.net.engine.event.FenceExited
import au.com.melmeren.point.net.engine.event.TriggerEvent

import java.util.UUID

import org.threeten.bp.Instant

data class FenceExitedEntity(
    val correspondingNotificationId: Long,
    override val fenceId: UUID,
    override val fenceName: String,
    override val distance: Double,
    override val distanceRequired: Double,
    override val dwellTime: Long,
    override val eventTime: Instant,
    override val localEventTime: String,
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) : FenceExited {
    /**
     * triggerId is omitted here, so its default draws a new UUID's leastSignificantBits on every
     * conversion. That value may be any Long, including a negative one, and it is included in
     * equals and hashCode.
     */
    constructor(
        correspondingNotificationId: Long,
        event: TriggerEvent.FenceExitedEvent
    ) : this(
        correspondingNotificationId,
        event.fenceId,
        event.fenceName,
        event.distance,
        event.distanceRequired,
        event.dwellTime,
        event.eventTime,
        event.localEventTime
    )
}
