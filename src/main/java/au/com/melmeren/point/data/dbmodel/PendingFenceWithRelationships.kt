/*
 * Groups a pending fence with its zone info and its fence-entry events.
 */
package au.com.melmeren.point.data.dbmodel

internal data class PendingFenceWithRelationships(

        val pendingFenceEntity: PendingFenceEntity,

        val zoneInfo : ZoneInfoEntity,

        val fenceEntryEvents: List<FenceEnteredWithRelationships>,

)
