/*
 * Delivers one trigger event, passed as JSON under the "event" input key, to the notification
 * endpoint saved in SdkPreferences. The parsed event is stored in the event store before the send
 * and deleted only after a successful response. A failed response, an exception or a cancellation
 * leaves the stored row and asks NotificationRetryScheduler for a retry. The worker does not
 * report these failures to WorkManager. Each step is logged through ContextMessageSink.
 */
package au.com.melmeren.point.background

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.api.ApiServiceFactory
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.net.engine.ContextMessageSink
import au.com.melmeren.point.net.engine.SdkPreferences
import au.com.melmeren.point.net.engine.event.TriggerEventNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant
import java.util.concurrent.CancellationException

class BackgroundNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // With no saved URL the worker fails at once, before the event is parsed or stored, and no
        // retry is scheduled.
        val notificationUrl = SdkPreferences.getInstance(applicationContext).notificationUrl ?: return@withContext Result.failure()

        val retryScheduler = NotificationRetryScheduler(applicationContext)
        val notificationService = ApiServiceFactory.createNotificationService(notificationUrl)

        try {
            // A missing key becomes an empty string. If parsing then fails or yields null, the
            // failure reaches the generic catch below and schedules a retry.
            val triggerEventString = inputData.getString("event") ?: ""
            val adapter = DataModule.moshi.adapter<TriggerEventNotification>(TriggerEventNotification::class.java)
            val triggerEventNotification = adapter.fromJson(triggerEventString)
            val eventStore = RainbowNotificationsDb.getDatabase(applicationContext).getEventStore()
            // Inserting before the network call means a failed attempt leaves the row in place.
            // Only the success branch below deletes it.
            eventStore.insertNotification(triggerEventNotification!!)

            // Only the outgoing copy gets the send time; the stored row and the delete below keep
            // the original event.
            val timestampedNotification = triggerEventNotification.copy(submissionTime = Instant.now())
            ContextMessageSink(applicationContext).log("Sending Notification from BGWorker: $timestampedNotification")
            val response = notificationService.sendTriggerEvent(timestampedNotification)
            ContextMessageSink(applicationContext).log("Response code ${response.code()} isSuccessful ${response.isSuccessful}")

            if (response.isSuccessful) {
                eventStore.deleteNotification(triggerEventNotification)
            } else {
                ContextMessageSink(applicationContext).log("Error code ${response.code()} message ${response.errorBody()}")
                // A non-2xx response does not throw, so this branch schedules the retry itself and
                // keeps the stored row.
                retryScheduler.scheduleRetry()
            }
        } catch (exception: CancellationException) {
            ContextMessageSink(applicationContext).log("CancellationException ${exception.localizedMessage}")
            retryScheduler.scheduleRetry()
        } catch (exception: Exception) {
            ContextMessageSink(applicationContext).log("Exception ${exception.localizedMessage}")
            ContextMessageSink(applicationContext).log("Exception cause ${exception.cause}")
            retryScheduler.scheduleRetry()
        } finally {
            // The stop reason is only available from Android 12
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ContextMessageSink(applicationContext).log("StopReason $stopReason")
            }
        }

        // Success is returned on every path past the URL check, including failures. Retries come
        // only from NotificationRetryScheduler, not from WorkManager's retry result.
        Result.success()
    }
}
