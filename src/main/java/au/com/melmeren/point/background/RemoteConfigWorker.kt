/*
 * Worker that fetches remote config using the stored config URL and API key, and on success passes
 * it to RemoteConfigCache.saveAndSchedule. Missing preferences fail the work outright; any other
 * fetch result asks WorkManager to retry.
 */
package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.net.engine.RemoteConfigCache
import au.com.melmeren.point.net.engine.RemoteConfigFetcher
import au.com.melmeren.point.net.engine.RemoteConfigResult
import au.com.melmeren.point.net.engine.SdkPreferences
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoteConfigWorker(context: Context, workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            val sdkPrefs = SdkPreferences.getInstance(applicationContext)

            val configUrl = sdkPrefs.configUrl

            val apiKey = sdkPrefs.apiKey
            if(configUrl == null || apiKey == null) {
                return@withContext Result.failure()
            } else {
                // The API key is used as the project ID and must be a UUID string; UUID.fromString
                // throws IllegalArgumentException otherwise, and nothing here catches it.
                val projectId = UUID.fromString(apiKey)

                val result = RemoteConfigFetcher.fetchRemoteConfig(configUrl, projectId)


                return@withContext if (result is RemoteConfigResult.RemoteConfigSuccess) {
                    RemoteConfigCache.saveAndSchedule(
                        result.remoteConfig,
                        applicationContext
                    )
                    Result.success()
                } else {
                    // Every non-success fetch result retries; only a missing config URL or API key
                    // gives a failure.
                    Result.retry()
                }
            }
        }
    }
}
