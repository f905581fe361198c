package au.com.melmeren.point.net.engine;

import com.squareup.moshi.Json;

/**
 * Enum for location permission
 */
public enum LocationPermission {
    /**
     * Location permission is always
     */
    @Json(name = "always")
    ALWAYS,
    /**
     * Permission is granted but only while the app is in foreground.
     */
    @Json(name = "while_using")
    WHILE_USING,
    /**
     * Permission is denied.
     */
    @Json(name = "denied")
    DENIED,
    /**
     * Permission is disabled and can't be granted.
     */
    @Json(name = "restricted")
    RESTRICTED

}
