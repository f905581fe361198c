package au.com.melmeren.point.data;

import au.com.melmeren.point.model.PendingEvent;
import au.com.melmeren.point.net.engine.event.EventNotification;

import kotlin.coroutines.Continuation;

/**
 * Each method is a Kotlin suspend function. Pass the caller's Continuation; the return value is
 * either the result or a suspension marker.
 */
public interface EventRepository {
    Object insertPendingEvent(final PendingEvent model, Continuation continuation);

    Object insertNotification(final EventNotification model, Continuation continuation);

    Object loadPendingEvents(Continuation continuation);

    Object deletePendingEvent(final PendingEvent model, Continuation continuation);

    Object deleteNotification(final EventNotification model, Continuation continuation);

    Object deleteAll(Continuation continuation);

    Object updateNotification(final EventNotification model, Continuation continuation);

    Object countPendingEvents(Continuation continuation);

    Object clearExpired(Continuation continuation);
}
