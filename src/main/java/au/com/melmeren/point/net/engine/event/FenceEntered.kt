/*
 * Fields of a fence entry: which fence, and when, as an Instant and as a local time string.
 */
package au.com.melmeren.point.net.engine.event

import org.threeten.bp.Instant
import java.util.UUID

interface FenceEntered {
    val eventTime: Instant
    val fenceId: UUID
    val fenceName: String
    val localEventTime: String
}
