package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import au.com.melmeren.point.net.engine.event.TriggerEvent
import java.util.UUID
import org.threeten.bp.Instant

/**
 * Represents a lifecycle event
 * @property eventType [Lifecycle] event that was triggered
 * @property triggerId the id of this [LifecycleEventEntity]. Used to join with its corresponding [AppStateEntity]
 * @property correspondingNotificationId id of the [LifecycleNotificationEventEntity] to which this lifecycle event belongs
 * @property eventTime event time in UTC format
 * @property localEventTime event time in device's local time
 */
@Entity(
        tableName = "LIFECYCLE_EVENTS",
        primaryKeys = ["triggerId","correspondingNotificationId"],
        indices = [Index(
                value = arrayOf("correspondingNotificationId"),
                name = "LIFECYCLE_EVENT_NOTIFICATION_ID_IDX")],
        foreignKeys = [ForeignKey(
                entity = LifecycleNotificationEventEntity::class,
                parentColumns = arrayOf("rowId"),
                childColumns = arrayOf("correspondingNotificationId")
        )])
/**
 * triggerId defaults to the low 64 bits of a random UUID, so callers need not supply one. It is
 * only unique together with correspondingNotificationId, which forms the composite primary key.
 */
data class LifecycleEventEntity (
        val eventType: TriggerEvent.Type,
        val correspondingNotificationId: Long,
        val eventTime: Instant,
        val localEventTime: String,
        val triggerId: Long = UUID.randomUUID().leastSignificantBits
){
        // Leaves triggerId to its default, so each call gets a new id, even for the same event.
        constructor(correspondingNotificationId: Long, event: TriggerEvent):
                this(event.eventType, correspondingNotificationId, event.eventTime, event.localEventTime)
}
