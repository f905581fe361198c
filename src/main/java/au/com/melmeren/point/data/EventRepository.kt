package au.com.melmeren.point.data

import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.net.engine.event.EventNotification
import au.com.melmeren.point.net.engine.event.LifecycleNotification
import au.com.melmeren.point.net.engine.event.TriggerEventNotification

internal interface EventRepository {
    suspend fun insertPendingEvent(model: PendingEvent)

    suspend fun insertNotification(model: EventNotification)

    suspend fun loadPendingEvents()

    suspend fun deletePendingEvent(model: PendingEvent)

    suspend fun deleteNotification(model: EventNotification)

    suspend fun deleteAll(): List<LifecycleNotification>

    suspend fun updateNotification(model: EventNotification)

    suspend fun countPendingEvents(): List<TriggerEventNotification>

    suspend fun clearExpired(): List<PendingEvent>
}
