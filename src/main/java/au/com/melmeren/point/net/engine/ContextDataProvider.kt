/*
 * Supplies app and device details from an Android Context: refresh loads the quick app state,
 * while getAppState loads the full state when asked.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.net.engine.event.AppInfo
import au.com.melmeren.point.net.engine.event.DeviceInfo

internal class ContextDataProvider(private val context: Context) : DeviceInfoProvider {

    override suspend fun refresh() = AppState.loadQuickState(context)

    override fun getAppInfo() = AppInfo.generate(context)

    override fun getDeviceInfo() = DeviceInfo()

    suspend fun getAppState() = AppState.loadState(context)
}
