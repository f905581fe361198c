/*
 * Fields of a fence exit: the same fence and time fields as an entry, plus distance, required
 * distance and dwell time.
 */
package au.com.melmeren.point.net.engine.event

import org.threeten.bp.Instant
import java.util.UUID

interface FenceExited {
    val distance: Double
    val distanceRequired: Double
    val dwellTime: Long
    val eventTime: Instant
    val fenceId: UUID
    val fenceName: String
    val localEventTime: String
}
