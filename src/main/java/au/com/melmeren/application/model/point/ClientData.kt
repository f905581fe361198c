/*
 * Holds the device readings sent with a point request. Only backLightStatus may be null, and the
 * class is Java-serializable.
 */
package au.com.melmeren.application.model.point

import com.squareup.moshi.JsonClass

import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ClientData (
    val installationRef: String,
    val locationMethod:String,
    val batteryStatus:String,
    val backLightStatus: String?,
    val deviceType: String,
    val osVersion: String,
    val speed: Float
): Serializable
