/*
 * Pairs a DeviceInfo's three strings with the notification they belong to. toDeviceInfo maps them
 * back and leaves out both the notification link and deviceInfoId.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.net.engine.event.DeviceInfo

internal data class DeviceInfoEntity(
    val correspondingNotificationId: Long,
    val os: String,
    val osVersion: String,
    val deviceType: String
) {
    /**
     * Not part of equality or copy, and 0 until assigned.
     */
    var deviceInfoId : Long = 0

    constructor(
        correspondingNotificationId: Long,
        deviceInfo: DeviceInfo
    ) : this(
        correspondingNotificationId,
        deviceInfo.os,
        deviceInfo.osVersion,
        deviceInfo.deviceType
    )

    fun toDeviceInfo() = DeviceInfo(os = os, osVersion = osVersion, deviceType = deviceType)
}
