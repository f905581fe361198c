package au.com.melmeren.point.data

import au.com.melmeren.point.Procedure
import au.com.melmeren.point.api.NotificationService
import au.com.melmeren.point.background.TimeoutListener
import au.com.melmeren.point.background.shouldRetry
import au.com.melmeren.point.net.engine.Logger
import au.com.melmeren.point.net.engine.ServiceManagerWorker
import au.com.melmeren.point.net.engine.event.EventNotification
import au.com.melmeren.point.net.engine.event.LifecycleNotification
import au.com.melmeren.point.net.engine.event.TempoEventNotification
import au.com.melmeren.point.net.engine.event.TempoTrackingUpdate
import au.com.melmeren.point.net.engine.event.TriggerEvent
import au.com.melmeren.point.net.engine.event.TriggerEventNotification
import kotlinx.coroutines.CancellationException
import retrofit2.Response

internal object NotificationSender {

    /**
     * Stores and later deletes the notification locally only when storeLocally is true. The procedure runs on
     * every path after the post, whatever the result.
     */
    suspend fun sendAndNotify(
        notification: EventNotification,
        repository: EventRepository,
        apiClient: NotificationService,
        retryScheduler: TimeoutListener,
        logger: Logger,
        procedure: Procedure? = null,
        storeLocally: Boolean = true
        ) {
        //without storeLocally the notification is only posted, it is not stored locally
        if (!storeLocally) {
            // The result is ignored here, so a failed post is neither stored nor retried.
            postNotification(notification, apiClient, logger)
        } else {
            //Store the notification before posting it
            repository.insertNotification(notification)
            val response = postNotification(notification, apiClient, logger)
            // if the send should be retried, hand it over to the retry scheduler
            if (!response.shouldRetry())
            {
                //A final response was received, delete the stored notification
                repository.deleteNotification(notification)
            } else {
                // The stored copy is kept when a retry is needed.
                retryScheduler.scheduleRetry()
            }
        }
        // handle action
        procedure?.invoke()
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun postNotification(notification: EventNotification, apiClient: NotificationService, logger: Logger): SendResult {
        // Any exception but a cancellation becomes NetworkError, including the
        // IllegalArgumentException for an unsupported type, so callers cannot tell the two apart.
        return try {
            logger.log("Sending notification: $notification")
            // True only for a Tempo notification with at least one TEMPO_UPDATE event. It picks the
            // tracking endpoint and whether the body is read.
            val tempoFlag: Boolean = (notification is TempoEventNotification) &&
                    notification.triggerEvents.any { triggerEvent ->
                        triggerEvent.eventType == TriggerEvent.Type.TEMPO_UPDATE }
            val response = when (notification) {
                is LifecycleNotification -> apiClient.sendLifecycleNotification(notification)
                is TriggerEventNotification -> apiClient.sendTriggerEvent(notification)
                is TempoEventNotification -> {
                    if(tempoFlag) {
                        apiClient.sendTempoEventForTracking(notification)
                    } else {
                        apiClient.sendTempoEvent(notification)
                    }
                }
                else -> throw IllegalArgumentException("Notification type is Invalid for POST ${notification.notificationType}")
            }
            try {
                val responseCode = response.code().toString()
                val logResponseMessage = "Notification Response: $responseCode" +
                        " SubmissionTime: ${notification.submissionTime}"
                logger.log(logResponseMessage)
                if (response.isSuccessful) {
                    if (tempoFlag) {
                        // The unchecked cast relies on sendTempoEventForTracking returning
                        // Response<TempoTrackingUpdate>. A mismatch throws once the body is used and
                        // is caught below as NetworkError.
                        val tempoUpdate = (response as Response<TempoTrackingUpdate>).body()
                        if (tempoUpdate != null) {
                            // A null body forwards nothing but still counts as Success.
                            ServiceManagerWorker.getInstance(null).sendTempoTracking(tempoUpdate)
                        }
                    }
                    SendResult.Success
                } else {
                    // Holds the HTTP status as a decimal string, e.g. "500".
                    SendResult.Error(responseCode)
                }
            } catch (e: Exception) {
                val errorMessage = "Notification network error: $e"
                logger.log(errorMessage)
                SendResult.NetworkError
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val errorMessage = "Notification network error: $e"
            logger.log(errorMessage)
            SendResult.NetworkError
        }
    }
}
