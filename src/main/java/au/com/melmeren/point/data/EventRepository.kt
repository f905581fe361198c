/*
 * Storage for pending events and for undelivered notifications, which are read back split by type.
 * Every call suspends, so it can run only inside a coroutine or runBlocking. retryNotifications
 * and FenceCheckoutEngine both go through it.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.net.engine.event.EventNotification
import au.com.melmeren.point.net.engine.event.LifecycleNotification
import au.com.melmeren.point.net.engine.event.TriggerEventNotification

internal interface EventRepository {
    suspend fun deletePendingEvent(model: PendingEvent)

    suspend fun insertNotification(model: EventNotification)

    suspend fun deleteExpiredEvents()

    suspend fun insertPendingEvent(model: PendingEvent)

    suspend fun updateNotification(model: EventNotification)

    suspend fun getLifecycleNotifications(): List<LifecycleNotification>

    suspend fun deleteNotification(model: EventNotification)

    suspend fun getTriggerNotifications(): List<TriggerEventNotification>

    suspend fun getPendingEvents(): List<PendingEvent>
}
