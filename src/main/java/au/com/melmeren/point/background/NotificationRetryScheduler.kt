package au.com.melmeren.point.background

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import au.com.melmeren.point.PointUtils
import java.util.concurrent.TimeUnit

class NotificationRetryScheduler(
    private val context: Context,
) : TimeoutListener {

    private val retryRequest get() = OneTimeWorkRequest
        .Builder(NotificationRetryWorker::class.java)
        .setConstraints(PointUtils.networkConstraints())
        .setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            10L,
            TimeUnit.SECONDS,
        )
        .build()

    /**
     * Each call enqueues a new request, with its own id. APPEND_OR_REPLACE queues it after any
     * pending retry. If the previous one failed or was cancelled, a new chain starts instead.
     */
    override fun scheduleRetry() {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "NOTIFICATION_RETRY_WORK",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            retryRequest,
        )
    }

    fun cancelRetry() {
        WorkManager.getInstance(context).cancelUniqueWork("NOTIFICATION_RETRY_WORK")
    }
}
