/*
 * Models whether a destination is being tracked. Idle is one shared object, while each Tracking
 * instance stamps its own start time and random request id when it is constructed. Equality and
 * hashing use only the destination id, so a new Tracking for the same destination compares equal
 * to the old one.
 */
package au.com.melmeren.point.net.engine

import org.threeten.bp.Instant
import java.util.UUID

/**
 * Destination tracking state: Idle, or Tracking one destination.
 */
sealed class Destination {
    object Idle : Destination()
    class Tracking(val destinationId: String) : Destination() {
        val startTimeMillis: Long
        val requestId: UUID

        init {
            // Each new Tracking gets its own start time and request id when constructed.
            startTimeMillis = Instant.now().toEpochMilli()
            requestId = UUID.randomUUID()
        }

        /**
         * Equality uses only destinationId, so two trackings of the same destination are equal
         * even with different request ids or start times.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Tracking) return false

            if (destinationId != other.destinationId) return false

            return true
        }

        override fun hashCode(): Int {
            // Kept consistent with equals, which compares only destinationId.
            return destinationId.hashCode()
        }

        override fun toString(): String {
            return "Tracking(destinationId=$destinationId)"
        }

    }

}
