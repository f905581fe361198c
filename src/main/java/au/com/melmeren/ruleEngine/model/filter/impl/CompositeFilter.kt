/*
 * Evaluates a set of child filters against the same location and combines their results with a
 * logical AND.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.filter.Filter

/**
 * A [Filter] that passes when every one of its [filters] passes. Each child is evaluated on
 * every call, so all of them keep a current lastEvaluation; an empty composite never passes.
 */
class CompositeFilter(
    val filters: Set<Filter> = hashSetOf(),
    override val filterType: String = Filter.FilterType.COMPOSITE.jsonName
) : Filter(name = "", filterType = filterType) {

    override fun evaluateInternal(context: Context?, location: LocationUpdate): Boolean {
        // Uses map rather than all, so evaluation never stops early. With three children where the
        // first fails, all three are still evaluated.
        val results = filters.map { it.evaluate(context, location) }
        return results.isNotEmpty() && results.all { it }
    }
}
