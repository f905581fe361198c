/*
 * Enqueues one-off WorkManager jobs that run the given worker class once the network constraints
 * are met, passing the download reason as input. Paging downloads share one unique name and keep
 * any pending job. Other reasons share a second name and replace it.
 */
package au.com.melmeren.point.background

import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import au.com.melmeren.point.PointUtils
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

class RuleDownloadScheduler(
    private val workManager: WorkManager,
    private val workerClass: Class<out ListenableWorker>,
) : SessionIdGenerator {

    override fun scheduleDownload(reason: DownloadReason, delaySeconds: Long): UUID {
        // Backoff between 120 and 239 seconds
        val backoffDelaySeconds = (Random().nextInt(120) + 120).toLong()

        val data = Data.Builder()
            .putString("reason", reason.name.lowercase())
            .build()

        val workRequest = OneTimeWorkRequest.Builder(workerClass)
            .setConstraints(PointUtils.networkConstraints())
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffDelaySeconds, TimeUnit.SECONDS)
            .addTag(TAG_RULE_DOWNLOAD)
            .setInputData(data)
            .build()

        if (reason == DownloadReason.PAGING) {
            // With KEEP, an unfinished paging job stays, and this request is dropped even though
            // its id is still returned.
            workManager.enqueueUniqueWork(
                "PAGING_DOWNLOAD_WORK",
                ExistingWorkPolicy.KEEP,
                workRequest,
            )
        } else {
            // REPLACE cancels any unfinished non-paging download, so the latest call's delay and
            // reason win.
            workManager.enqueueUniqueWork(
                "RULE_DOWNLOAD_WORK",
                ExistingWorkPolicy.REPLACE,
                workRequest,
            )
        }

        return workRequest.id
    }

    override fun reset() {
        // Every request gets this tag, so both unique chains are cancelled.
        workManager.cancelAllWorkByTag(TAG_RULE_DOWNLOAD)
    }

    companion object {
        private const val TAG_RULE_DOWNLOAD = "rule_download"
    }
}
