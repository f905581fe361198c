/*
 * Resends the stored notifications that earlier sends did not deliver, one at a time, and turns
 * the outcome into a WorkManager result. Trigger notifications are tried before lifecycle ones.
 * Any notification whose newest event is more than seven days old is dropped unsent. A success or
 * a non-retryable error deletes the stored copy. The first retryable failure stores the copy with
 * its raised retry count and asks WorkManager to run the job again. shouldRetry maps each send
 * result to that choice.
 */
package au.com.melmeren.point.background

import androidx.work.ListenableWorker
import au.com.melmeren.point.api.NotificationService
import au.com.melmeren.point.data.EventRepository
import au.com.melmeren.point.data.NotificationSender
import au.com.melmeren.point.data.SendResult
import au.com.melmeren.point.net.engine.Logger
import au.com.melmeren.point.net.engine.event.EventNotification
import au.com.melmeren.point.net.engine.event.LifecycleNotification
import au.com.melmeren.point.net.engine.event.TriggerEventNotification
import org.threeten.bp.Instant

/**
 * Attempt to retry sending notifications
 */
internal suspend fun retryNotifications(
    eventRepository: EventRepository,
    notificationService: NotificationService,
    logger: Logger
): ListenableWorker.Result {

    // Read once, so every notification in this run is aged against the same moment.
    val now = Instant.now().toEpochMilli()

    // Get all notifications to retry
    val undelivered = eventRepository.getTriggerNotifications() +
            eventRepository.getLifecycleNotifications()

    // for each notification, try to send
    for (notification in undelivered) {

        // Age is measured from the newest trigger event. An empty list throws and ends the whole
        // run.
        val latestEventTime = notification.triggerEvents.map { it.eventTime.toEpochMilli() }.maxOrNull()
            ?: throw IllegalStateException("Notification must contain at least one TriggerEvent")

        // Don't try to send if it's too old (7 days)
        if (now - latestEventTime > 604800000L) {
            // Deleted without a send. At 8 days the age is 691,200,000 ms, which is over 7 ×
            // 86,400,000, while exactly 7 days is not over and is still sent.
            eventRepository.deleteNotification(notification)
            continue
        }

        // Retry notification
        val failedNotification: EventNotification = when (notification) {
            is TriggerEventNotification -> {
                // Each type is copied on its own because copy belongs to each class. The send
                // carries a fresh timestamp and a retry count one higher.
                notification.copy(submissionTime = Instant.now(), retryCount = notification.retryCount + 1)
            }
            is LifecycleNotification -> {
                notification.copy(submissionTime = Instant.now(), retryCount = notification.retryCount + 1)
            }
            else -> {
                throw IllegalArgumentException("Invalid notification type")
            }
        }

        // The retry copy is what gets sent, so the server sees the new submission time and count.
        val sendResult = NotificationSender.postNotification(failedNotification, notificationService, logger)
        // If it's a success or a non-retry error, delete it from the database
        if (!sendResult.shouldRetry()) {
            // Both outcomes end here: a delivered notification needs no resend, and a
            // non-retryable error is not tried again.
            eventRepository.deleteNotification(notification)
            continue
        } else {
            // Stores the copy, so the next run sends with the raised count and counts up from it.
            eventRepository.updateNotification(failedNotification)
            // The first retryable failure ends the run, and notifications not yet reached wait for
            // the next run.
            return ListenableWorker.Result.retry()
        }
    }

    // Reached when every notification was sent, dropped as too old, or rejected for good, and also
    // when there were none.
    return ListenableWorker.Result.success()
}

/**
 * Success is never retried. Network errors always are. Codes starting with "4" are not retried,
 * except those ending in "29": "429" and "500" are retried, "404" is not.
 */
internal fun SendResult.shouldRetry(): Boolean {
    // The when has no else branch, so it must cover every SendResult subtype; adding a new one
    // forces a new branch here.
    return when(this) {
        is SendResult.Success -> {
            false
        }
        is SendResult.Error -> {
            // 4xx is client error.
            val isClientError = code.startsWith("4")
            val isTooManyRequests = code.endsWith("29")
            !isClientError || isTooManyRequests
        }
        is SendResult.NetworkError -> {
            true
        }
    }
}
