package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import au.com.melmeren.point.net.engine.event.NotificationType
import au.com.melmeren.point.net.engine.event.TriggerEventNotification
import java.util.UUID
import org.threeten.bp.Instant

/**
 * Represents a trigger event notification
 * @property notificationId primary key (auto-generated)
 * @property triggerChainId id of the trigger chain to which this Notification Event is linked
 * @property notificationType the [NotificationType] of this event
 * @property installRef the installRef the [NotificationEventEntity] was sent under
 * @property projectId the projectId the [NotificationEventEntity] was sent under
 * @property retryCount the number of retries attempted to send this [NotificationEventEntity]
 * @property submissionTime time at which this notification was sent for submission
 */
@Entity(tableName = "NOTIFICATION_EVENTS",
        foreignKeys = [ForeignKey(
            entity = FenceExitedEntity::class,
            parentColumns = arrayOf("triggerChainId"),
            childColumns = arrayOf("triggerChainId")
        )],
        indices = [Index("triggerChainId"),
                Index(value = arrayOf("submissionTime"),
                name = "NOTIFICATION_EVENT_SUBMISSION_TIME_IDX")])
/**
 * triggerChainId references FenceExitedEntity.triggerChainId and is indexed. submissionTime has
 * its own named index for queries on submission time.
 */
data class NotificationEventEntity(
        val triggerChainId: UUID,
        val notificationType: NotificationType,
        val installRef: UUID,
        val projectId: UUID,
        val retryCount: Int,
        val submissionTime: Instant
){
    // 0 lets Room assign the key on insert. Being outside the primary constructor, it is ignored
    // by equals, hashCode and copy.
    @PrimaryKey(autoGenerate = true)
    var notificationId: Long = 0

    // Copies the six fields in constructor order. notificationId stays 0 until Room inserts the row, so a
    // freshly built entity never carries a stored key.
    constructor(notificationEvent: TriggerEventNotification) : this(
        notificationEvent.triggerChainId,
        notificationEvent.notificationType,
        notificationEvent.installRef,
        notificationEvent.projectId,
        notificationEvent.retryCount,
        notificationEvent.submissionTime
    )
}
