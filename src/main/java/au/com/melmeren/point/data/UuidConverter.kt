/*
 * Converts UUIDs to and from their standard string form.
 */
package au.com.melmeren.point.data

import java.util.UUID

internal class UuidConverter {
    /**
     * Throws IllegalArgumentException on malformed text.
     */
    fun toUuid(value: String): UUID = UUID.fromString(value)

    fun fromUuid(uuid: UUID): String = uuid.toString()
}
