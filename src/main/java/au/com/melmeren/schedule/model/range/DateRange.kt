package au.com.melmeren.schedule.model.range

import au.com.melmeren.lang.DateUtils

import com.squareup.moshi.JsonClass

import java.io.Serializable
import java.util.Date

/**
 * Defines a [DateRange] using a start [Date] and interval duration in seconds
 * @param start The start of the range
 * @param interval The length in seconds of this range
 */
@JsonClass(generateAdapter = true)
class DateRange(
        val start: Date,
        val interval: Double
) : Serializable {
    /**
     * The end [Date] of this [DateRange]
     */
    private val end = Date((start.time + interval * 1000).toLong())

    /**
     * The value of the interval in seconds
     */
    val durationSeconds
        get() = interval

    /**
     * Two ranges are equal when their starts compare equal under DateUtils.compareIgnoringMillis
     * and their intervals are exactly equal. end is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DateRange) return false

        if (DateUtils.compareIgnoringMillis(this.start, other.start) != 0) {
            return false
        }

        return this.interval == other.interval
    }

    override fun hashCode(): Int {
        // Whole seconds of start, as equals ignores the milliseconds; end follows from the two.
        var result = Math.floorDiv(start.time, 1000L).hashCode()
        result = 31 * result + interval.hashCode()
        return result
    }

    override fun toString(): String {
        return "DateRange(start=$start, interval=$interval)"
    }
}
