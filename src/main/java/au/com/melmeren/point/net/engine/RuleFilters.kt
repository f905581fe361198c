/*
 * Pulls pieces out of a rule engine Rule: its first notification or zone check-in/out action, and
 * the filters of a given kind found by walking nested CompositeFilter trees depth first. The
 * private walkers add to a caller-supplied mutable set, and the public getters create that set,
 * fill it and return it. getCrossedFences merges fences recorded by BaseCrossedFilter entries with
 * plain fence filters whose last evaluation was true, keeping one entry per fence id.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.net.engine.event.CrossedFence
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.action.ApplicationNotificationAction
import au.com.melmeren.ruleEngine.model.action.ZoneCheckInOutAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.impl.BaseCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter
import au.com.melmeren.ruleEngine.model.rule.Rule
import org.threeten.bp.Instant

object RuleFilters {
    @JvmStatic
    fun getApplicationNotificationAction(rule: Rule?): ApplicationNotificationAction? {
        // Only the first matching action in the rule's action list is used; a null rule, null
        // actions or no such action gives null.
        return rule?.actions?.filterIsInstance(ApplicationNotificationAction::class.java)?.firstOrNull()
    }

    @JvmStatic
    fun getFenceFilters(rule: Rule?): Set<Filter> {
        val fenceFilters = hashSetOf<Filter>()

        rule?.filter?.let { filter -> addFenceFilters(filter, fenceFilters) }

        return fenceFilters
    }

    @JvmStatic
    fun getTimeFilters(rule: Rule?): Set<Filter> {
        val timeFilters = hashSetOf<Filter>()

        rule?.filter?.let { filter -> addTimeFilters(filter, timeFilters) }

        return timeFilters
    }

    @JvmStatic
    fun getZoneCheckInOutAction(rule: Rule?): ZoneCheckInOutAction? {
        return rule?.actions?.filterIsInstance(ZoneCheckInOutAction::class.java)?.firstOrNull()
    }

    @JvmStatic
    fun isZoneCheckIn(rule: Rule?): Boolean {
        // True only when a zone action exists and its checkOut is false; a null rule, no zone
        // action or a null checkOut all give false.
        return rule?.actions?.filterIsInstance(ZoneCheckInOutAction::class.java)?.firstOrNull()?.checkOut?.not() ?: false
    }

    @JvmStatic
    fun getZoneSuppressionSeconds(rule: Rule?): Double {
        // Falls back to 0.0 when there is no zone action or it carries no value.
        return rule?.actions?.filterIsInstance(ZoneCheckInOutAction::class.java)?.firstOrNull()?.suppressionSeconds ?: 0.0
    }

    @JvmStatic
    fun getZoneId(rule: Rule?): String {
        // Gives an empty string, not null, when no zone action or id is present; getZoneName below
        // does the same for the name.
        return rule?.actions?.filterIsInstance(ZoneCheckInOutAction::class.java)?.firstOrNull()?.zoneId ?: ""
    }

    @JvmStatic
    fun getZoneName(rule: Rule?): String {
        return rule?.actions?.filterIsInstance(ZoneCheckInOutAction::class.java)?.firstOrNull()?.zoneName ?: ""
    }

    private fun addFenceFilters(filter: Filter, fenceFilters: MutableSet<Filter>) {
        // Other filter types, time filters among them, are skipped and not descended into; only
        // CompositeFilter children are visited.
        if (filter is FenceFilter) {
            fenceFilters.add(filter)
        } else if (filter is CompositeFilter) {
            filter.filters.forEach { subFilter -> addFenceFilters(subFilter, fenceFilters) }
        }
    }

    private fun addTimeFilters(filter: Filter, timeFilters: MutableSet<Filter>) {
        // Both time-of-day and calendar-date ranges count as time filters; composites are searched
        // recursively and anything else is ignored.
        if (filter is TimeOfDayRangeFilter) {
            timeFilters.add(filter)
        } else if (filter is CalendarDateRangeFilter) {
            timeFilters.add(filter)
        } else if (filter is CompositeFilter) {
            filter.filters.forEach { subFilter -> addTimeFilters(subFilter, timeFilters) }
        }
    }

    // Lists filters which implement BaseCrossedFilter
    @JvmStatic
    fun addCountableFilters(filter: Filter?, countableFilters: MutableSet<Filter>) {
        // A null filter matches neither branch and adds nothing, so callers may pass a rule's
        // filter without checking it.
        if (filter is BaseCrossedFilter) {
            countableFilters.add(filter)
        } else if (filter is CompositeFilter) {
            filter.filters.forEach { subFilter -> addCountableFilters(subFilter, countableFilters) }
        }
    }

    // Ensures the filters which implement BaseCrossedFilter means they aren't already set
    @JvmStatic
    fun initCountableFilters(context: Context?, filter: Filter?) {
        if (filter is BaseCrossedFilter) {
            // Clears each BaseCrossedFilter's recorded crossings so counting starts fresh; the
            // context, which may be null, is passed through unchanged.
            filter.clearCrossings(context)
        } else if (filter is CompositeFilter) {
            filter.filters.forEach { subFilter -> initCountableFilters(context, subFilter) }
        }
    }

    // Each type of filter represents differently the fences which crossed, find and add those to the set
    private fun collectCrossedFences(filter: Filter?, crossedFences: MutableSet<CrossedFence>, location: LocationUpdate, timestamp: Long) {
        if (filter is CompositeFilter) {
            filter.filters.forEach { collectCrossedFences(it, crossedFences, location, timestamp) }
        } else if (filter is BaseCrossedFilter) {
            // Each recorded crossing keeps its own stored location and cross time, unlike the
            // fallback branch below, which stamps the current update.
            for ((key, value) in filter.crossedDetails) {
                addCrossedFence(key, crossedFences, value.location, value.crossTime)
            }
        } else {
            // Any other filter is treated as crossed now: the given update and its timestamp in
            // epoch milliseconds become the location and cross time.
            val update = LocationDetails(location)
            val crossTime = Instant.ofEpochMilli(timestamp)
            addCrossedFence(filter, crossedFences, update, crossTime)
        }
    }

    private fun addCrossedFence(filter: Filter?, crossedFences: MutableSet<CrossedFence>, update: LocationDetails, crossTime: Instant) {
        if (filter is FenceFilter && filter.lastEvaluation) {
            // Keeps the first crossing seen for a fence id; later ones in traversal order are
            // dropped, so an earlier child of a composite wins.
            if (crossedFences.any { it.fenceId == filter.fence.id }) return
            crossedFences += CrossedFence(filter.fence.id, filter.fence.name, crossTime, update)
        }
    }

    @JvmStatic
    fun getCrossedFences(filter: Filter?, location: LocationUpdate, timestamp: Long): List<CrossedFence> {
        val crossedFences = hashSetOf<CrossedFence>()
        collectCrossedFences(filter, crossedFences, location, timestamp)
        // The set is copied to a list and put in CrossedFence's natural order, which CrossedFence
        // must define through Comparable.
        return crossedFences.toList().sorted()
    }
}
