/*
 * Persists one fence crossing tied to a trigger and restores it as a CrossedFence. The four
 * crossing fields are copied unchanged both ways, while the trigger link and crossedFenceId stay
 * with the entity.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.net.engine.event.CrossedFence

import org.threeten.bp.Instant

internal data class CrossedFenceEntity(
    val correspondingTriggerId: Long,
    val fenceId: String,
    val fenceName: String,
    val crossTime: Instant,
    val location: LocationDetails
) {
    /**
     * Starts at 0 and sits outside equals and hashCode.
     */
    var crossedFenceId : Long = 0

    constructor(
        correspondingTriggerId: Long,
        crossedFence: CrossedFence
    ) : this(
        correspondingTriggerId,
        crossedFence.fenceId,
        crossedFence.fenceName,
        crossedFence.crossTime,
        crossedFence.location
    )

    fun toCrossedFence() = CrossedFence(
        fenceId = fenceId,
        fenceName = fenceName,
        crossTime = crossTime,
        location = location
    )
}
