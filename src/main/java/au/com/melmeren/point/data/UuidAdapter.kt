/*
 * UUID.fromString throws IllegalArgumentException on malformed text, which fails the whole JSON
 * read.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.UUID

/** UUIDs as their text form. */
object UuidAdapter {

    @FromJson
    fun fromJson(uuid: String): UUID = UUID.fromString(uuid)

    @ToJson
    fun toJson(uuid: UUID): String = uuid.toString()
}
