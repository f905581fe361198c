/*
 * Holds an API key and platform name, serializable to JSON and Java streams.
 */
package au.com.melmeren.application.model.credentials

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class DeviceCredentials(val apiKey: String, val platformName: String) : Serializable
