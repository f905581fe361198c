package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Room query result: a [FenceExitedEntity] with its locations (by triggerRowId) and its
 * [AppStateEntity] (by appStateRowId).
 */
internal data class FenceExitedWithRelationships(
        @Embedded
        val fenceExitedEntity: FenceExitedEntity,
        @Relation(
                parentColumn="triggerRowId",
                entityColumn="correspondingTriggerId",
                entity = LocationDetailsEntity::class
        )
        val locations: List<LocationDetailsEntity>,
        @Relation(
                parentColumn="appStateRowId",
                entityColumn="rowId",
                entity = AppStateEntity::class
        )
        val appStateEntity: AppStateEntity
)
