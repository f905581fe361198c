package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import au.com.melmeren.point.net.engine.event.LifecycleNotification
import au.com.melmeren.point.net.engine.event.NotificationType
import java.util.UUID
import org.threeten.bp.Instant

/**
 * Represents a Lifecycle notification event
 * @property notificationId primary key (auto-generated)
 * @property notificationType the [NotificationType] of this event
 * @property installRef the installRef the [LifecycleNotificationEventEntity] was sent under
 * @property projectId the projectId the [LifecycleNotificationEventEntity] was sent under
 * @property retryCount the number of retries attempted to send this [LifecycleNotificationEventEntity]
 * @property submissionTime time at which this notification was sent for submission
 */
@Entity(tableName = "LIFECYCLE_NOTIFICATION_EVENTS",
        indices = [Index(
                value = arrayOf("submissionTime"),
                name = "LIFECYCLE_NOTIFICATION_EVENT_SUBMISSION_TIME_IDX")])
data class LifecycleNotificationEventEntity (
        val notificationType: NotificationType,
        val installRef: UUID,
        val projectId: UUID,
        val retryCount: Int,
        val submissionTime: Instant,
        val lifecycleId: UUID
){
        // Left at 0 so Room assigns the key on insert. It is declared outside the primary
        // constructor, so equals, hashCode and copy ignore it.
        @PrimaryKey(autoGenerate = true)
        var notificationId: Long = 0

        // Stores notificationEvent.notificationId as lifecycleId. toLifecycleNotification passes
        // it back as the last argument, so the id survives a store and load.
        constructor(notificationEvent: LifecycleNotification):
                this(notificationEvent.notificationType, notificationEvent.installRef, notificationEvent.projectId, notificationEvent.retryCount, notificationEvent.submissionTime, notificationEvent.notificationId)
}
