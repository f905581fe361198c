/*
 * Matches a numeric speed criterion against the inclusive range set by minimumSpeed and
 * maximumSpeed. It is a CriterionFilter whose provider key and filter type default to the speed
 * values. evaluateInternal converts the criterion to a Double and passes it to matchesSpeed.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.Filter
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class SpeedFilter(
    val maximumSpeed: Double = 0.0,
    val minimumSpeed: Double = 0.0,
    val criterionProviderKey: String = CriterionKeys.Speed.toString(),
    override val filterType: String = Filter.FilterType.SPEED.jsonName
) : CriterionFilter(criterionProviderKey = criterionProviderKey, filterType = filterType) {

    override fun evaluateInternal(
        context: Context?,
        criterion: Any?,
        location: LocationUpdate
    ): Boolean {
        // Throws if criterion is null or not a Number; an Int or Long is widened, so 12 becomes
        // 12.0.
        return matchesSpeed(context, (criterion as Number).toDouble(), location)
    }

    protected fun matchesSpeed(
        context: Context?,
        criterion: Double,
        location: LocationUpdate
    ): Boolean {
        // Both bounds are inclusive and negative values always fail. With a minimum of 5.0 and a
        // maximum of 20.0, the values 5.0 and 20.0 match, while 20.5 and -1.0 do not. With both
        // defaults of 0.0, only 0.0 matches.
        return (criterion >= 0 && criterion >= minimumSpeed && criterion <= maximumSpeed)
    }

    /**
     * Only the four constructor values count, and hashCode combines the same four. This matters
     * where filters are used as map keys, as in crossedFilters.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpeedFilter) return false
        if (maximumSpeed.compareTo(other.maximumSpeed) != 0) return false
        if (minimumSpeed.compareTo(other.minimumSpeed) != 0) return false
        if (criterionProviderKey != other.criterionProviderKey) return false
        if (filterType != other.filterType) return false
        return true
    }

    override fun hashCode(): Int {
        return ((maximumSpeed.hashCode() * 31 + minimumSpeed.hashCode()) * 31 +
                criterionProviderKey.hashCode()) * 31 + filterType.hashCode()
    }

    override fun toString(): String {
        return "SpeedFilter(maximumSpeed=$maximumSpeed, minimumSpeed=$minimumSpeed, " +
                "criterionProviderKey=$criterionProviderKey, filterType=$filterType)"
    }
}
