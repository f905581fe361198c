/*
 * Fetches rules from the server as background work. It builds a rules request from stored
 * preferences, the last location and the worker's input "reason", posts it as JSON and passes the
 * response body to the rule repository's background worker. HTTP 404 and 403 fail the work with an
 * authentication or forbidden error code. Other unsuccessful codes and exceptions are reported to
 * the repository and retried, a null body is retried without a report, and cancellation ends the
 * work as a success.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import au.com.melmeren.application.model.credentials.DeviceCredentials
import au.com.melmeren.application.model.point.ClientData
import au.com.melmeren.application.model.point.PointRequest
import au.com.melmeren.point.PointUtils
import au.com.melmeren.point.api.ApiServiceFactory
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CancellationException

/**
 * Work to get rules from the server.
 */
internal class RuleDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Runs on the IO dispatcher because the HTTP call uses the blocking execute().
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO)  {
        val repository = RuleUpdateRepository.getInstance(applicationContext)
        try {
            val appSettings = SdkPreferences.getInstance(applicationContext)
            val currentLocation = appSettings.lastLocation
            val rulesRequest = buildRulesRequest(applicationContext, inputData, currentLocation)
            // A missing endpoint throws IllegalStateException, which the generic catch below
            // reports and retries.
            val endpoint = appSettings.pointUrl ?: error("Endpoint url missing")
            val requestJson = DataModule.moshi.adapter(PointRequest.RulesRequest::class.java).toJson(rulesRequest)
            val request = Request.Builder()
                .addHeader("Serialization-Type", "json")
                .url(endpoint)
                .post(requestJson.toRequestBody("application/json".toMediaTypeOrNull()))
                .build()
            // use closes the response whichever branch returns.
            ApiServiceFactory.getPlainClient().newCall(request).execute().use { response ->
                SessionLog.log("RulesDownload response: " + response.toString(), applicationContext, true, true)
                // Order matters: 404 and 403 are checked before isSuccessful, so they fail for
                // good instead of being retried like other non-2xx codes.
                when {
                    response.code == 404 -> {
                        repository.onRuleDownloadFailed(BDError.ERROR_CODE_AUTHENTICATION_ERROR.toString())
                        return@withContext Result.failure()
                    }
                    response.code == 403 -> {
                        repository.onRuleDownloadFailed(BDError.ERROR_CODE_FORBIDDEN_ERROR.toString())
                        return@withContext Result.failure()
                    }
                    !response.isSuccessful -> {
                        repository.onRuleDownloadFailed(response.message)
                        return@withContext Result.retry()
                    }
                    else -> {
                        // A null body is retried without reporting a failure. A body is read as a
                        // string only once, then handed to onRulesDownloaded.
                        response.body?.string()?.let {
                            // The work succeeds only after the downloaded string has been handed
                            // on.
                            repository.backgroundWorker.onRulesDownloaded(it)
                            return@withContext Result.success()
                        } ?: return@withContext Result.retry()
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is logged and returned as success, so no failure is recorded with the
            // repository.
            SessionLog.log("RuleDownload cancelled", applicationContext, true, true)
            return@withContext Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            SessionLog.log("Exception while downloading rules $e", applicationContext, true, true)
            e.printStackTrace()
            // e.message may be null; the exception's text stands in for it then.
            repository.onRuleDownloadFailed(e.message ?: e.toString())
            return@withContext Result.retry()
        }
    }

    /**
     * Builds the request body from preferences, the given last location and the input data.
     */
    private fun buildRulesRequest(context: Context, inputData: Data, currentLocation: LocationUpdate): PointRequest.RulesRequest {
        val appSettings = SdkPreferences.getInstance(context)
        // A missing API key or provider is sent as an empty string rather than failing the
        // request.
        val deviceCredentials = DeviceCredentials(appSettings.apiKey ?: "", "Android")
        val clientData = buildClientData(context, currentLocation.provider ?: "")
        val devicePosition = currentLocation.point
        val maxPages = appSettings.maximumPageNumber
        // reason comes from the worker's input data and is null when the enqueuer set none.
        return PointRequest.RulesRequest(clientData, devicePosition, maxPages, version = PointUtils.version, credentials = deviceCredentials, reason = inputData.getString("reason"))
    }

    private fun buildClientData(context: Context, provider: String): ClientData {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Screen interactivity is sent as the string "true" or "false" in backLightStatus.
        val isInteractive = powerManager.isInteractive.toString()
        // The magnitude is scaled by 3.6, so 10 is sent as 36, and a NaN magnitude is sent as 0.
        val speed = SpeedTracker.calculateSpeed().magnitude.let {
            if (!it.isNaN()) it * 3.6f else 0f
        }
        return ClientData(
            installationRef = ServiceManager.getInstance(context).getInstallRef(),
            locationMethod = provider,
            batteryStatus = PointUtils.batteryLevel(context).toString(),
            backLightStatus = isInteractive,
            deviceType = PointServiceConstants.DEVICE_MODEL,
            osVersion = Build.VERSION.RELEASE.toString(),
            speed = speed
        )
    }
}
