/*
 * Worker that, on the IO dispatcher, builds a notification API client from the stored notification
 * URL and hands it, with the event store and a logger, to retryNotifications, whose result becomes
 * the worker's result.
 */
package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.api.ApiServiceFactory
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.net.engine.ContextMessageSink
import au.com.melmeren.point.net.engine.SdkPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The [NotificationRetryWorker] is a worker that attempts to retry any failed notifications.
 */
class NotificationRetryWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            val sdkPrefs = SdkPreferences.getInstance(applicationContext)

            val notificationUrl = sdkPrefs.notificationUrl

            // Without a stored notification URL there is nowhere to send events, so the work fails
            // rather than retrying.
            if(notificationUrl == null) {
                return@withContext Result.failure()
            } else {

                val notificationApi = ApiServiceFactory.createNotificationService(notificationUrl)
                val eventStore = RainbowNotificationsDb.getDatabase(applicationContext).getEventStore()
                val sdkLogger = ContextMessageSink(applicationContext)

                // This call's return value is the value of the if-else and so the Result of
                // doWork.
                retryNotifications(eventStore, notificationApi, sdkLogger)
            }
        }
    }
}
