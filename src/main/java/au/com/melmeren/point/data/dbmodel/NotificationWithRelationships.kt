/*
 * Turns a stored notification and its related zone, app, device and fence-event rows into one
 * TriggerEventNotification. Fence-entered rows become FenceEnteredEvent values and fence-exited
 * rows become FenceExitedEvent values, each with its own locations and app state. The two lists
 * are joined and then sorted by eventTime with EventTimeComparator. The other notification fields
 * are copied from the stored notification entity.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.net.engine.event.TriggerEvent
import au.com.melmeren.point.net.engine.event.TriggerEventNotification

internal data class NotificationWithRelationships(
    val notificationEventEntity: NotificationEventEntity,

    val zoneInfo : ZoneInfoEntity,

    val appInfo: AppInfoEntity,

    val deviceInfo: DeviceInfoEntity,

    val fenceEnteredEvents: List<FenceEnteredWithRelationships>,

    val fenceExitedEvents: List<FenceExitedWithRelationships>
) {
    fun toTriggerEventNotification(): TriggerEventNotification {

        // Entered events are placed before exited events in this list. The later sort keeps that
        // order only for events with equal eventTime, because sortedWith is stable.
        val allEvents : List<TriggerEvent> =
            fenceEnteredEvents.map { fenceEntered ->

                with(fenceEntered.fenceEnteredEntity) {
                    TriggerEvent.FenceEnteredEvent(
                            fenceId = fenceId,
                            fenceName = fenceName,
                            locations = fenceEntered.locations.map { it.toLocationDetails() },
                            crossedFences = fenceEntered.crossedFences.map { it.toCrossedFence() }.sorted(),
                            applicationState = fenceEntered.appStateEntity.toAppState(),
                            eventTime = eventTime,
                            localEventTime = localEventTime
                            )
                }
            }.plus(
                fenceExitedEvents.map { fenceExited ->

                    with(fenceExited.fenceExitedEntity) {
                        TriggerEvent.FenceExitedEvent(
                                fenceId = fenceId,
                                fenceName = fenceName,
                                distance = distance,
                                distanceRequired = distanceRequired,
                                dwellTime = dwellTime,
                                locations = fenceExited.locations.map { it.toLocationDetails() },
                                applicationState = fenceExited.appStateEntity.toAppState(),
                                eventTime = eventTime,
                                localEventTime = localEventTime
                        )
                    }
                }
            )

        with(notificationEventEntity) {
            return TriggerEventNotification(
                    notificationType = notificationType,
                    appInfo = appInfo.toAppInfo(),
                    triggerEvents = allEvents.sortedWith(EventTimeComparator()),
                    installRef = installRef,
                    projectId = projectId,
                    deviceInfo = deviceInfo.toDeviceInfo(),
                    submissionTime = submissionTime,
                    triggerChainId = triggerChainId,
                    zoneInfo = zoneInfo.toNotificationZoneInfo(),
                    retryCount = retryCount
                    )
        }
    }

    class EventTimeComparator : Comparator<TriggerEvent> {
        /**
         * Orders events by eventTime alone, earliest first. Equal times compare as 0, so they keep
         * their list order.
         */
        override fun compare(event1: TriggerEvent, event2: TriggerEvent): Int {
            return compareValues(event1.eventTime, event2.eventTime)
        }
    }
}
