package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Holder object for [LifecycleEventEntity] and [AppStateEntity].
 * Used for DB queries
 */
internal data class LifecycleEventWithRelationships(
        @Embedded
        val eventEntity: LifecycleEventEntity,
        @Relation(
                parentColumn = "triggerId",
                entityColumn = "correspondingTriggerId",
                entity = AppStateEntity::class)
        val appStateEntity: AppStateEntity
)
