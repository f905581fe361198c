/*
 * Models the two request bodies a device sends: a rules request carrying client data, position and
 * fence limits, and a data log request. Each sets a default requestType of "rules" or "dataLog".
 */
package au.com.melmeren.application.model.point

import au.com.melmeren.application.model.credentials.DeviceCredentials
import au.com.melmeren.model.geo.Point
import au.com.melmeren.util.Version

import com.squareup.moshi.JsonClass

/**
 * The sealed base takes credentials and version privately. Each subclass repeats them as its own
 * public properties and passes them up.
 */
sealed class PointRequest (private val credentials: DeviceCredentials, private val version: Version)
{
    @JsonClass(generateAdapter = true)
    data class RulesRequest(
            val clientData: ClientData,
            val currentDevicePosition:Point,
            val maxNumberOfFencesToReturn:Int,
            val radius:Int=0, val version: Version, val credentials: DeviceCredentials,
            val requestType: String = "rules", val reason: String?): PointRequest(credentials,version)

    @JsonClass(generateAdapter = true)
    data class DataLogRequest(val remoteDeviceDataLogEntry: RemoteDeviceDataLogEntry,
                              val version: Version,
                              val credentials: DeviceCredentials,
                              val requestType: String = "dataLog"): PointRequest(credentials,version)
}
