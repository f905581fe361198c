/*
 * Evaluates every child filter on each location, records the children that pass as crossings, and
 * compares the share of crossings with a percentage threshold. expireCrossings runs with the
 * criterion date before the new crossings are recorded.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.filter.Filter
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * Passes when at least [percentage] percent of its [filters] have been crossed, in any order,
 * within the last [dwellTime] seconds.
 */
@JsonClass(generateAdapter = true)
class PercentageCrossedFilter(
    override val percentage: Double,
    override val dwellTime: Long,
    override val filters: List<Filter>,
    override val filterType: String = Filter.FilterType.PERCENTAGE_CROSSED.jsonName
) : BaseCrossedFilter(percentage, dwellTime, filters = filters, filterType = filterType) {

    override fun evaluateInternal(context: Context?, criterion: Any?, location: LocationUpdate): Boolean {
        // criterion must be a Date; any other type throws ClassCastException.
        val date = criterion as Date
        // An empty list returns before any crossing state is touched. This also keeps the ratio
        // below from dividing by zero.
        if (filters.isEmpty()) return false
        // Runs before recording, so the final count reflects expiry first and then this location's
        // crossings.
        expireCrossings(context, date)
        filters.forEach {
            if (it.evaluate(context, location)) {
                // A fresh details cache is created for each child that passes.
                recordCrossing(context, createDetailsCache(context), it, location)
            }
        }
        // percentage is on a 0-100 scale, e.g. 1 crossed of 2 filters meets 50.
        return crossedDetails.size.toDouble() / filters.size >= percentage / 100
    }
}
