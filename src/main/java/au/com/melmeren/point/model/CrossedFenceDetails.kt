/*
 * Records a fence crossing as a location plus the moment it happened, with equality and hashing
 * over both fields; JSON mapping comes from a generated adapter.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import com.squareup.moshi.JsonClass
import org.threeten.bp.Instant

@JsonClass(generateAdapter = true)
class CrossedFenceDetails(
    val location: LocationDetails,
    val crossTime: Instant
) {

    /**
     * Stamps the crossing with the current clock time at construction, not with the fix time
     * carried inside the update.
     */
    constructor(location: LocationUpdate) : this(LocationDetails(location), Instant.now())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CrossedFenceDetails) return false
        if (location != other.location) return false
        if (crossTime != other.crossTime) return false
        return true
    }

    override fun hashCode(): Int {
        return location.hashCode() * 31 + crossTime.hashCode()
    }

    override fun toString(): String {
        return "CrossedFenceDetails(location=$location, crossTime=$crossTime)"
    }
}
