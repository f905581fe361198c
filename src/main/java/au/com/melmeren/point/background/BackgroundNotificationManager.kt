/*
 * Serialises a TriggerEventNotification to JSON with the shared Moshi instance and queues it as a
 * one-time BackgroundNotificationWorker request under network constraints. Every request carries
 * the same tag, which lets cancelNotifications cancel all queued ones in one call.
 */
package au.com.melmeren.point.background

import android.content.Context
import android.os.Build
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import au.com.melmeren.point.PointUtils
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.point.net.engine.ContextMessageSink
import au.com.melmeren.point.net.engine.event.TriggerEventNotification

class BackgroundNotificationManager(private val context: Context) {
    /**
     * Built once per manager and reused by every sendNotification call; input data is replaced on
     * each call before build, so each request gets its own payload.
     */
    private val workRequestBuilder =
        OneTimeWorkRequest.Builder(BackgroundNotificationWorker::class.java)
            .setConstraints(PointUtils.networkConstraints())

    fun sendNotification(notification: TriggerEventNotification) {
        val logger = ContextMessageSink(context)
        logger.log("Sending Notification from BackgroundNotificationManager")
        val jsonAdapter = DataModule.moshi.adapter(TriggerEventNotification::class.java)
        val json = jsonAdapter.toJson(notification)

        // Expedited only on Android 12 and later; when expedited quota runs out, the request runs
        // as ordinary work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            workRequestBuilder
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }

        // Store serialised notification as a string value
        val dataBuilder = Data.Builder()
        dataBuilder.putString("event", json)
        workRequestBuilder.setInputData(dataBuilder.build())

        // Tag each notification
        workRequestBuilder.addTag("BG_NOTIFICATION_WORK")

        val workManager = WorkManager.getInstance(context)

        val workRequest = workRequestBuilder.build()
        workManager.enqueue(workRequest)
    }

    fun cancelNotifications() {
        WorkManager.getInstance(context).cancelAllWorkByTag("BG_NOTIFICATION_WORK")
    }
}
