/*
 * Declares what a notification carries: app and device details, install and project IDs, type,
 * submission time and trigger events.
 */
package au.com.melmeren.point.net.engine.event

import org.threeten.bp.Instant
import java.util.UUID

interface EventNotification {
    val appInfo: AppInfo
    val deviceInfo: DeviceInfo
    val installRef: UUID
    val notificationType: NotificationType
    val projectId: UUID
    val submissionTime: Instant
    val triggerEvents: List<TriggerEvent>
}
