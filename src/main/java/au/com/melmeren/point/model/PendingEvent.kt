/*
 * Defines a sealed event type whose subclasses each expose a zone and a trigger chain id; the
 * fence variant adds a spatial object and its fence-entry events.
 */
package au.com.melmeren.point.model

import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.point.net.engine.event.NotificationZoneInfo
import au.com.melmeren.point.net.engine.event.TriggerEvent
import com.squareup.moshi.JsonClass
import java.util.UUID

sealed class PendingEvent(
    zoneInfo: NotificationZoneInfo,
    triggerChainId: UUID,
    spatialObject: ISpatialObject
) {
    abstract val triggerChainId: UUID
    abstract val zoneInfo: NotificationZoneInfo

    /**
     * Moshi serialises this class through PendingEvent_PendingFenceEventJsonAdapter.
     */
    @JsonClass(generateAdapter = true)
    data class PendingFenceEvent(
        override val zoneInfo: NotificationZoneInfo,
        override val triggerChainId: UUID,
        val spatialObject: ISpatialObject,
        val fenceEntryEvents: List<TriggerEvent.FenceEnteredEvent>
    ) : PendingEvent(zoneInfo, triggerChainId, spatialObject)
}
