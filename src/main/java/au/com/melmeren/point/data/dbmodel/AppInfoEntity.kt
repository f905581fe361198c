/*
 * Flattens an AppInfo into a record tied to a notification through correspondingNotificationId,
 * and rebuilds an AppInfo from it. The secondary constructor and toAppInfo carry the same seven
 * fields in each direction, so a field added to AppInfo has to be added in both places.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.net.engine.event.AppInfo

internal data class AppInfoEntity(
    val correspondingNotificationId: Long,
    val customerApplicationId: String,
    val appBuildVersion: String,
    val customEventMetaData: Map<String, String>,
    val minSdkVersion: String?,
    val compileSdkVersion: String?,
    val targetSdkVersion: String,
    val sdkVersion: String
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode, toString and copy, and it holds
     * 0 until something assigns it.
     */
    var appInfoId: Long = 0

    constructor(
        correspondingNotificationId: Long,
        appInfo: AppInfo
    ) : this(
        correspondingNotificationId,
        appInfo.customerApplicationId,
        appInfo.appBuildVersion,
        appInfo.customEventMetaData,
        appInfo.minSdkVersion,
        appInfo.compileSdkVersion,
        appInfo.targetSdkVersion,
        appInfo.sdkVersion
    )

    /**
     * Drops correspondingNotificationId and appInfoId because AppInfo has no place for them. Named
     * arguments keep the mapping correct even though the order differs from this class's
     * constructor.
     */
    fun toAppInfo() = AppInfo(
        customerApplicationId = customerApplicationId,
        appBuildVersion = appBuildVersion,
        minSdkVersion = minSdkVersion,
        compileSdkVersion = compileSdkVersion,
        targetSdkVersion = targetSdkVersion,
        sdkVersion = sdkVersion,
        customEventMetaData = customEventMetaData
    )
}
