/*
 * Groups a fence-entered entity with its locations, crossings and app state, and assembles them
 * into a single FenceEnteredEvent.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.net.engine.event.TriggerEvent

internal data class FenceEnteredWithRelationships(
    val fenceEnteredEntity: FenceEnteredEntity,
    val locations: List<LocationDetailsEntity>,
    val crossedFences: List<CrossedFenceEntity>,
    val appStateEntity: AppStateEntity
) {
    /**
     * Locations keep their list order. Crossings are put in CrossedFence's natural order, which
     * requires CrossedFence to be Comparable. An empty list stays empty in the event.
     */
    fun toFenceEnteredEvent() = TriggerEvent.FenceEnteredEvent(
        fenceId = fenceEnteredEntity.fenceId,
        fenceName = fenceEnteredEntity.fenceName,
        locations =  locations.map { it.toLocationDetails() },
        crossedFences = crossedFences.map { e -> e.toCrossedFence() }.sorted(),
        applicationState = appStateEntity.toAppState(),
        eventTime = fenceEnteredEntity.eventTime,
        localEventTime = fenceEnteredEntity.localEventTime
    )
}
