/*
 * A source of DeviceInfo and AppInfo values, plus an AppState that refresh computes.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.point.net.engine.event.AppInfo
import au.com.melmeren.point.net.engine.event.DeviceInfo

interface DeviceInfoProvider {

    /**
     * This is a suspend function; the two getters return without suspending.
     */
    suspend fun refresh(): AppState

    fun getDeviceInfo(): DeviceInfo

    fun getAppInfo(): AppInfo

}
