/*
 * A daily window given by a start time and a length in seconds. Its end and its membership test
 * both work in seconds since midnight, taken modulo one day.
 */
package au.com.melmeren.schedule.model.range

import au.com.melmeren.schedule.model.value.TimeOfDay
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * The times of day from [start] for [interval] seconds, wrapping past midnight; the end is not
 * included.
 */
@JsonClass(generateAdapter = true)
data class TimeOfDayRange(val start: TimeOfDay, val interval: Double = 0.0) : Serializable {

    /** The time of day at which the range ends. */
    val end: TimeOfDay
        get() {
            // Fractional seconds are dropped. A start of 23:00 with 7200.5 s ends at 01:00:00,
            // since 90000 % 86400 is 3600.
            val s = ((secondOfDay(start) + interval.toLong()) % DAY).toInt()
            return TimeOfDay(hours = s / 3600, minutes = s % 3600 / 60, seconds = s % 60)
        }

    fun contains(time: TimeOfDay): Boolean {
        // Seconds from the start, going forward past midnight: with start 22:00, 01:00 is 3 h in.
        val offset = (secondOfDay(time) - secondOfDay(start) + DAY) % DAY
        // Compared against the unrounded interval. An interval of 0 contains no time, and one of a
        // full day or more contains every time.
        return offset < interval
    }

    private fun secondOfDay(t: TimeOfDay): Long = t.hours * 3600L + t.minutes * 60L + t.seconds

    private companion object {
        const val DAY = 24 * 3600L
    }
}
