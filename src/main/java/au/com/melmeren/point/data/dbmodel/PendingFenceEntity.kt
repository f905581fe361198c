/*
 * Holds a pending fence event for storage: its trigger chain, its spatial object and an event id.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.point.model.PendingEvent
import java.util.UUID

internal data class PendingFenceEntity(

        val triggerChainId: UUID,

        val spatialObject: ISpatialObject,

        val eventId: Long = UUID.randomUUID().leastSignificantBits

) {

    /**
     * eventId is left to its default here, so each construction draws a new random value.
     */
    constructor(event: PendingEvent.PendingFenceEvent) : this(triggerChainId = event.triggerChainId,
                                                              spatialObject = event.spatialObject)
}
