/*
 * A span of whole days that starts at a calendar date. Both the last day and the membership test
 * are derived from a cleared Calendar set to midnight of the start day in the default zone.
 */
package au.com.melmeren.schedule.model.range

import au.com.melmeren.schedule.model.value.CalendarDate
import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Calendar
import java.util.Date

/**
 * [interval] whole days from [start]: from 00:00:00 of the start date to the end of [endDate], in
 * the default time zone.
 */
@JsonClass(generateAdapter = true)
data class CalendarDateRange(val start: CalendarDate, val interval: Int = 1) : Serializable {

    /** The last day of the range, e.g. the start date itself for an interval of 1. */
    val endDate: CalendarDate
        get() {
            val c = startOf(start)
            // Counts interval - 1 days forward, and Calendar rolls over months. An interval of 3
            // starting on the 30th of a 31-day month ends on the 1st of the next month.
            c.add(Calendar.DAY_OF_MONTH, interval - 1)
            return CalendarDate(c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
        }

    fun contains(date: Date): Boolean {
        val from = startOf(start)
        val until = startOf(start)
        until.add(Calendar.DAY_OF_MONTH, interval)
        // Half-open: the start day's midnight is included, and the midnight after the last day is
        // not.
        return !date.before(from.time) && date.before(until.time)
    }

    private fun startOf(d: CalendarDate): Calendar {
        val c = Calendar.getInstance()
        // Clearing drops the current time fields, so the calendar lands on midnight instead of the
        // current time of day.
        c.clear()
        // Calendar months count from 0, so the 1-based month is reduced by one.
        c.set(d.year, d.month - 1, d.day)
        return c
    }
}
