/*
 * Fetches the global config for a project and passes its point API, notification and SDK config
 * URLs to the ZoneListener. A missing project ID or a 403/404 response is reported as a
 * BDAuthenticationError; other failures are only logged, and the listener gets no URLs.
 */
package au.com.melmeren.point.background

import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.ServiceErrorReporter
import au.com.melmeren.point.api.ConfigApi
import au.com.melmeren.point.net.engine.Logger
import au.com.melmeren.point.net.engine.ZoneListener

/**
 * The purpose of [refreshGlobalConfig] is to hit the global config api endpoint to retrieve the endpoints
 */
suspend fun refreshGlobalConfig(
    projectId: String?,
    configApi: ConfigApi,
    zoneListener: ZoneListener,
    serviceErrorReporter: ServiceErrorReporter,
    sdkLogger: Logger
) {
    if (projectId == null) {
        sdkLogger.log("Missing projectID, reporting fatal error")
        serviceErrorReporter.reportServiceError(BDAuthenticationError("Missing projectID"))
        return
    }

    try {
        // Any exception from this call or from the listener updates lands in the catch below and
        // is only logged.
        val response = configApi.getGlobalConfig(projectId)
        sdkLogger.log("GlobalConfig response: $response")

        // A 403 or 404 means the projectID is invalid
        if (response.code() == 403 || response.code() == 404) {
            sdkLogger.log("ProjectID is invalid, reporting fatal error")
            serviceErrorReporter.reportServiceError(BDAuthenticationError("Invalid ProjectID"))
            return
        }

        // Checked after the 403/404 case, so those two codes report an authentication error while
        // any other non-success code, e.g. 500, is just logged.
        if (!response.isSuccessful) {
            sdkLogger.log("Error while refreshing GlobalConfig: ${response.message()}")
            return
        }

        val responseBody = response.body()
        if (responseBody == null) {
            sdkLogger.log("Error while refreshing GlobalConfig: Empty response")
            return
        }

        // The three URLs are passed on in this order, with no checks on their values.
        zoneListener.onPointApiUrlChanged(responseBody.pointApiUrl)
        zoneListener.onNotificationUrlChanged(responseBody.notificationUrl)
        zoneListener.onConfigUrlChanged(responseBody.sdkConfigUrl)

        sdkLogger.log("GlobalConfig endpoints refreshed")

    } catch (e: Exception) {
        sdkLogger.log("Exception while refreshing GlobalConfig: ${e.message}")
        return
    }
}
