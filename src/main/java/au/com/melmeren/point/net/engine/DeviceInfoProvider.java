package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.net.engine.event.AppInfo;
import au.com.melmeren.point.net.engine.event.DeviceInfo;

import kotlin.coroutines.Continuation;

public interface DeviceInfoProvider {

    /**
     * This is a suspend function called from Java; the two getters return without suspending.
     */
    Object refresh(Continuation continuation);

    DeviceInfo getDeviceInfo();

    AppInfo getAppInfo();

}
