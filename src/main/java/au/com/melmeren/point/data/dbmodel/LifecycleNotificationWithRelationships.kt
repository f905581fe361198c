/*
 * Rebuilds a LifecycleNotification from one Room query row. The notification entity is embedded,
 * app info and device info are joined by relation, and the lifecycle event is embedded with its
 * own app state. toLifecycleNotification turns the stored event type into the matching
 * TriggerEvent subclass, then combines it with the notification's fields.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.net.engine.event.LifecycleNotification
import au.com.melmeren.point.net.engine.event.TriggerEvent

/**
 * Holder object for [LifecycleNotificationEventEntity], [AppInfoEntity], [DeviceInfoEntity] and [LifecycleEventWithRelationships].
 * Used for DB queries
 */
internal data class LifecycleNotificationWithRelationships(
        @Embedded
        val notificationEventEntity: LifecycleNotificationEventEntity,
        @Relation(
                parentColumn="appInfo",
                entityColumn="installRef",
                entity = AppInfoEntity::class
        )
        val appInfo: AppInfoEntity,
        @Relation(
                parentColumn="deviceInfo",
                entityColumn="deviceId",
                entity = DeviceInfoEntity::class
        )
        val deviceInfo: DeviceInfoEntity,
        @Embedded
        val lifecycleEvent: LifecycleEventWithRelationships
) {
        fun toLifecycleNotification(): LifecycleNotification {
                // Only the four lifecycle types are mapped. Any other stored TriggerEvent.Type
                // throws IllegalStateException instead of producing a notification.
                val event: TriggerEvent = when (lifecycleEvent.eventEntity.eventType) {
                        // Every branch passes the same converted app state, UTC eventTime and
                        // localEventTime. The branches differ only in which TriggerEvent subclass
                        // they build.
                        TriggerEvent.Type.SDK_INIT -> TriggerEvent.SdkInitEvent(lifecycleEvent.appStateEntity.toAppState(), lifecycleEvent.eventEntity.eventTime,  lifecycleEvent.eventEntity.localEventTime)
                        TriggerEvent.Type.SDK_RESET -> TriggerEvent.SdkResetEvent(lifecycleEvent.appStateEntity.toAppState(), lifecycleEvent.eventEntity.eventTime,  lifecycleEvent.eventEntity.localEventTime)
                        TriggerEvent.Type.GEO_TRIGGER_START -> TriggerEvent.GeoTriggerStartEvent(lifecycleEvent.appStateEntity.toAppState(), lifecycleEvent.eventEntity.eventTime,  lifecycleEvent.eventEntity.localEventTime)
                        TriggerEvent.Type.GEO_TRIGGER_STOP -> TriggerEvent.GeoTriggerStopEvent(lifecycleEvent.appStateEntity.toAppState(), lifecycleEvent.eventEntity.eventTime,  lifecycleEvent.eventEntity.localEventTime)
                        else -> throw IllegalStateException("${lifecycleEvent.eventEntity.eventType} is not a valid Lifecycle event type")
                }

                return LifecycleNotification(
                        notificationEventEntity.notificationType,
                        appInfo.toAppInfo(),
                        listOf(event),
                        notificationEventEntity.installRef,
                        deviceInfo.toDeviceInfo(),
                        notificationEventEntity.projectId,
                        notificationEventEntity.submissionTime,
                        notificationEventEntity.retryCount,
                        notificationEventEntity.lifecycleId
                )
        }
}
