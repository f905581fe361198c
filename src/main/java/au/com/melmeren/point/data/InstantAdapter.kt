/*
 * Instant.parse accepts only the ISO-8601 instant form and throws on anything else. toString
 * writes that same form back.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import org.threeten.bp.Instant

/** Instants as ISO-8601 text, e.g. "2024-05-01T10:15:30Z". */
object InstantAdapter {

    @FromJson
    fun fromJson(instant: String): Instant = Instant.parse(instant)

    @ToJson
    fun toJson(instant: Instant): String = instant.toString()
}
