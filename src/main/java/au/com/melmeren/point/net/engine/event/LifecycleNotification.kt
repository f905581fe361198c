/*
 * Carries a lifecycle notification with app, device and trigger data. The notification type and
 * submission time default when it is created, and notificationId is random for each instance and
 * is marked @Transient to keep it out of JSON.
 */
package au.com.melmeren.point.net.engine.event

import com.squareup.moshi.JsonClass
import org.threeten.bp.Instant
import java.util.UUID

@JsonClass(generateAdapter = true)
data class LifecycleNotification(
    override val notificationType: NotificationType = NotificationType.LIFECYCLE,
    override val appInfo: AppInfo,
    override val triggerEvents: List<TriggerEvent>,
    override val installRef: UUID,
    override val deviceInfo: DeviceInfo,
    override val projectId: UUID,
    override val submissionTime: Instant = Instant.now(),
    val retryCount: Int,
    @Transient
    val notificationId: UUID = UUID.randomUUID()
): EventNotification
