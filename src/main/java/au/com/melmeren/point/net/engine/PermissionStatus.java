/*
 * Two permission states whose Moshi names come from their Json annotations.
 */
package au.com.melmeren.point.net.engine;

import com.squareup.moshi.Json;

/**
 * Moshi writes these values as "authorized" and "denied".
 */
public enum PermissionStatus {
    @Json(name = "authorized")
    AUTHORIZED,
    @Json(name = "denied")
    DENIED
}
