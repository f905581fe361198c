package au.com.melmeren.point.api

import com.squareup.moshi.JsonClass

/**
 * The endpoints served by the global config: the rules (point API), notification and remote
 * config URLs.
 */
@JsonClass(generateAdapter = true)
data class GlobalConfigResponse(
    val pointApiUrl: String,
    val notificationUrl: String,
    val sdkConfigUrl: String,
)
