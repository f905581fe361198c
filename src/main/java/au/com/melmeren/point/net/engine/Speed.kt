/*
 * Holds a speed magnitude and its accuracy, both defaulting to zero.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class Speed(
    val magnitude: Float = 0f,
    val accuracy: Float = 0f
)
