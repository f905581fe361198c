/*
 * Records a fence-entered event under a notification and exposes its fields through the
 * FenceEntered interface.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.net.engine.event.FenceEntered
import au.com.melmeren.point.net.engine.event.TriggerEvent

import java.util.UUID

import org.threeten.bp.Instant

data class FenceEnteredEntity(
    val correspondingNotificationId: Long,
    override val fenceId: UUID,
    override val fenceName: String,
    override val eventTime: Instant,
    override val localEventTime: String,
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) : FenceEntered {
    /**
     * No triggerId is passed, so each entity built from an event gets a fresh random value from a
     * new UUID. Because triggerId is a primary-constructor property, it takes part in equals, so
     * two entities built from one event are unequal.
     */
    constructor(
        correspondingNotificationId: Long,
        event: TriggerEvent.FenceEnteredEvent
    ) : this(
        correspondingNotificationId,
        event.fenceId,
        event.fenceName,
        event.eventTime,
        event.localEventTime
    )
}
