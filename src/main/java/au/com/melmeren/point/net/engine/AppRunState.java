package au.com.melmeren.point.net.engine;

import com.squareup.moshi.Json;

/**
 * Enum for app's run state
 */
public enum AppRunState {
    /**
     * App is not visible. It is running but in background
     */
    @Json(name = "background")
    BACKGROUND,
    /**
     * App is running and visible in foreground
     */
    @Json(name = "foreground")
    FOREGROUND,
    /**
     * App is running in foreground service mode.
     */
    @Json(name = "foreground_service")
    FOREGROUND_SERVICE;

}
