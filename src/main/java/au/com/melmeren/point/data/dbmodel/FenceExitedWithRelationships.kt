package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Room query result: a [FenceExitedEntity] with its locations and its [AppStateEntity], both
 * joined on triggerId.
 */
internal data class FenceExitedWithRelationships(
        @Embedded
        val fenceExitedEntity: FenceExitedEntity,
        @Relation(
                parentColumn="triggerId",
                entityColumn="correspondingTriggerId",
                entity = LocationDetailsEntity::class
        )
        val locations: List<LocationDetailsEntity>,
        @Relation(
                parentColumn="triggerId",
                entityColumn="correspondingTriggerId",
                entity = AppStateEntity::class
        )
        val appStateEntity: AppStateEntity
)
