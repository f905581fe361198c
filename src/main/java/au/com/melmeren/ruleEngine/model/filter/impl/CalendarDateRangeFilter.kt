/*
 * Matches a date criterion against a stored CalendarDateRange, and defines equality and hashing
 * over the inherited filter state plus that range.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context

import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.lang.EqualityUtils
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.KeyedFilter
import au.com.melmeren.schedule.model.range.CalendarDateRange
import au.com.melmeren.schedule.model.value.CalendarDate
import au.com.melmeren.util.HashUtil

import com.squareup.moshi.JsonClass

import java.util.Date

/**
 * [Filter] that returns true when the date criterion is within the given [CalendarDateRange]
 */
@JsonClass(generateAdapter = true)
class CalendarDateRangeFilter (var calendarDateRange: CalendarDateRange = CalendarDateRange(CalendarDate(), 1), override val filterType: String = Filter.FilterType.CALENDER_DATE_RANGE.jsonName, val criterionProviderKey : String = CriterionKeys.Time.toString()) : KeyedFilter(filterType, criterionProviderKey) {

    override fun evaluateInternal(context: Context?, criterion: Any?, location: LocationUpdate): Boolean {
        // The criterion must be a Date, and any other type or null throws from the cast instead of
        // giving false.
        return matchesDate(context, criterion as Date, location)
    }

    protected fun matchesDate(context: Context?, criterion: Date, location: LocationUpdate): Boolean {
        // Context and location are unused, so the result comes only from the range's contains
        // check.
        return calendarDateRange.contains(criterion)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CalendarDateRangeFilter) return false
        // The inherited state must match before the ranges are compared structurally.
        if (!super.equals(other)) return false

        return EqualityUtils.recursiveEquals(calendarDateRange, other.calendarDateRange)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Combines the inherited hash with the range's hash, so filters that are equal under
        // equals, which compares the same two parts, also hash alike.
        result = 31 * result + HashUtil.hashCodeOf(calendarDateRange)
        return result
    }
}
