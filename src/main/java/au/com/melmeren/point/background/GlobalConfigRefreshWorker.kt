/*
 * Runs one global-config refresh as background work. It reads the API key and config URL from
 * SdkPreferences and builds a service for that URL. It hands these, plus AppPreferences and a log
 * sink, to refreshGlobalConfig on the IO dispatcher.
 */
package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.AppPreferences
import au.com.melmeren.point.api.ApiServiceFactory
import au.com.melmeren.point.net.engine.ContextMessageSink
import au.com.melmeren.point.net.engine.SdkPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GlobalConfigRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val sink = ContextMessageSink(applicationContext)
        sink.log("Refreshing GlobalConfig endpoints")
        val sdkPreferences = SdkPreferences.getInstance(applicationContext)
        val service = ApiServiceFactory.createGlobalConfigService(sdkPreferences.globalConfigUrl)
        val errorReporter = AppPreferences(applicationContext)
        withContext(Dispatchers.IO) {
            // The worker suspends here until refreshGlobalConfig returns.
            refreshGlobalConfig(sdkPreferences.apiKey, service, sdkPreferences, errorReporter, sink)
        }
        // Success is returned whenever refreshGlobalConfig returns rather than throws.
        return Result.success()
    }
}
