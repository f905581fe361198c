package au.com.melmeren.model

import com.squareup.moshi.JsonClass

/**
 * Heartbeat settings of the remote config; the interval is in seconds.
 */
@JsonClass(generateAdapter = true)
data class HeartBeatConfig(
    val heartbeatInterval: Int = 3600,
)
