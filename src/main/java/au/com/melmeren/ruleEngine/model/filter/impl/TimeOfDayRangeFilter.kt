package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.KeyedFilter
import au.com.melmeren.schedule.model.range.TimeOfDayRange
import au.com.melmeren.schedule.model.value.TimeOfDay
import au.com.melmeren.util.HashUtil
import com.squareup.moshi.JsonClass
import java.util.Calendar
import java.util.Date

/**
 * A [KeyedFilter] that evaluates whether the time of day of the criterion date
 * falls within [timeOfDayRange].
 */
@JsonClass(generateAdapter = true)
class TimeOfDayRangeFilter(
    var timeOfDayRange: TimeOfDayRange = TimeOfDayRange(TimeOfDay(hours = 1, minutes = 0, seconds = 0), 0.0),
    override val filterType: String = Filter.FilterType.TIME_OF_DAY_RANGE.jsonName,
    val criterionProviderKey: String = CriterionKeys.Time.toString()
) : KeyedFilter(filterType, criterionProviderKey) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeOfDayRangeFilter) return false
        if (!super.equals(other)) return false

        if (timeOfDayRange != other.timeOfDayRange) return false

        return true
    }

    /**
     * The criterion must be a Date. Otherwise the cast throws instead of returning false.
     */
    override fun evaluateInternal(context: Context?, criterion: Any?, locationUpdate: LocationUpdate): Boolean =
        isInTimeRange(context, criterion as Date, locationUpdate)

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + HashUtil.hashCodeOf(timeOfDayRange)
        return result
    }

    fun isInTimeRange(context: Context?, criterion: Date, location: LocationUpdate): Boolean {
        // The time of day is read in the default zone at the time of the call, from HOUR_OF_DAY
        // (0–23) with minutes and seconds. For example, 14:05:30.250 local becomes 14:05:30 and the
        // milliseconds are dropped.
        val calendar = Calendar.getInstance()
        calendar.time = criterion
        val timeOfDay = TimeOfDay(
            hours = calendar[Calendar.HOUR_OF_DAY],
            minutes = calendar[Calendar.MINUTE],
            seconds = calendar[Calendar.SECOND]
        )
        return timeOfDayRange.contains(timeOfDay)
    }

    override fun toString(): String =
        "TimeOfDayRangeFilter(timeOfDayRange=$timeOfDayRange, filterType=$filterType, " +
            "criterionProviderKey=$criterionProviderKey)"
}
