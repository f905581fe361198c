/*
 * Decides whether the fences currently hit are crossed in the same order as the FenceFilters in
 * filters, and whether enough of them have been crossed. Each evaluation takes the hit fences from
 * the first filter's "Fences" criterion provider and keeps those whose geometry matches some
 * filter. It checks their order with isValidSequence and records crossings through the inherited
 * recordCrossing. A hit that breaks the order clears all crossings and restarts from the last hit
 * fence. lastCrossedFilter carries the last recorded filter from one evaluation to the next and
 * anchors the order check when only one fence is hit.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context

import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.point.net.engine.Logger
import au.com.melmeren.point.net.engine.ContextMessageSink
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.filter.Filter

import com.squareup.moshi.JsonClass

import java.util.Date

/**
 * Filter used to track sequential crossings of a list of filters
 * This will evaluate true when the given percentage of the filters has been crossed in sequence
 * The list of filters can only contain filters of type [FenceFilter]
 *
 * @property filters a list of filters
 * @property percentage this is the percentage of the internal filters that should be fulfilled for the SequenceFilter to be fulfilled.
 * @property dwellTime the timeout in seconds
 * @property filterType this property is to identify FilterType
 *
 */
@JsonClass(generateAdapter = true)
class SequenceFilter(
    override val percentage: Double,
    override val dwellTime: Long,
    override val filters: List<Filter>,
    override val filterType: String = Filter.FilterType.SEQUENCE.jsonName
) : BaseCrossedFilter(
    percentage,
    dwellTime,
    filters = filters,
    filterType = filterType
) {

    /**
     * logger and lastPercentage are transient runtime helpers and are not part of the serialized
     * state, unlike lastCrossedFilter.
     */
    @Transient
    private var logger: Logger? = null
    @Transient
    private var lastPercentage = 0.0
    var lastCrossedFilter: Filter? = null

    override fun evaluateInternal(context: Context?, criterion: Any?, location: LocationUpdate): Boolean {
        // The criterion must be a Date; anything else makes the cast throw.
        return evaluateSequence(context, criterion as Date, location)
    }

    protected fun evaluateSequence(context: Context?, criterion: Date, location: LocationUpdate): Boolean {
        // With no filters the result is false, and expiry is not run.
        if (filters.isEmpty()) return false
        expireCrossings(context, criterion)

        // forEach is inline, so this return leaves evaluateSequence; every later cast to
        // FenceFilter relies on this check.
        filters.forEach {
            if (it !is FenceFilter) return false
        }

        // The logger is created once, on the first evaluation that has a context.
        if (context != null && logger == null) {
            logger = ContextMessageSink(context)
        }
        logger?.log("Checking SequenceFilter for all fences with size ${filters.size}", true, true)

        // Hit fences come only from the first filter's provider; retainFencesWithFilter drops
        // those whose geometry matches no filter and keeps their order.
        val firstFilter = filters.iterator().next() as FenceFilter
        val hitList = fencesOfFilter(firstFilter)
        val finalHitFences = retainFencesWithFilter(hitList)

        if (finalHitFences.isEmpty()) return false
        val listFinalHitFences = ArrayList(finalHitFences)
        // firstFence is used by isValidSequence only when exactly one fence is hit; lastFence
        // seeds the restart after an invalid order.
        val firstFence = listFinalHitFences[0]
        val lastFence = listFinalHitFences[listFinalHitFences.size - 1]
        if (!isValidSequence(
                finalHitFences,
                context,
                criterion,
                finalHitFences.size,
                firstFence,
                location,
                logger
            )
        ) {
            logger?.log("Invalid Sequence of fences, Reset crossedFilters with size ${crossedDetails.size}", true, true)
            // Example: filters A, B, C with hits C then A gives indexes 2 then 0, which is
            // invalid; crossings are cleared, A is recorded and becomes lastCrossedFilter, and the
            // result is false.
            clearCrossings(context)
            lastPercentage = 0.0
            val lastCrossed = findFilterForFence(lastFence)
            lastCrossedFilter = lastCrossed
            if (lastCrossed != null) {
                recordCrossing(context, createDetailsCache(context), lastCrossed, location)
                logger?.log("Invalid Sequence of fences, But add last hitFence in lastCrossedFilter ${lastCrossed.name}", true, true)
            }
            return false
        }

        logger?.log("Valid Sequence of fences found finalHitFences size ${finalHitFences.size}", true, true)
        finalHitFences.forEach {
            // This non-local return cannot trigger for fences that passed retainFencesWithFilter;
            // a fence is recorded only when its filter's own evaluate passes.
            val crossed = findFilterForFence(it) ?: return false
            if (crossed.evaluate(context, location)) {
                recordCrossing(context, createDetailsCache(context), crossed, location)
                lastCrossedFilter = crossed
                logger?.log("Added filter to crossedFilters ${crossed.name}", true, true)
            }
        }

        // Example: 2 crossings out of 4 filters gives 0.5; with percentage 50 the threshold is
        // 0.5, so the result is true.
        val percentageCrossed = crossedDetails.size.toDouble() / filters.size
        val result = percentageCrossed >= percentage / 100

        // lastPercentage only detects changes for logging and does not affect the result.
        if (lastPercentage != percentageCrossed) {
            lastPercentage = percentageCrossed
            logger?.log("percentageCrossed condition changed with percentage $percentageCrossed", true, true)
        }
        if (result) {
            logger?.log("percentageCrossed condition fulfilled with size ${crossedDetails.size}", true, true)
            // Once the threshold is met, the next single-fence hit is treated as a fresh start by
            // isValidSequence.
            lastCrossedFilter = null
        }
        return result
    }

    /**
     * Returns the index of the first filter whose fence geometry equals the given one, or -1;
     * matching is by geometry, not identity.
     */
    private fun indexOfFence(filter: FenceFilter?): Int {
        if (filter == null) return -1
        if (filters.size == 0) return -1
        for (idx in filters.indices) {
            val currentFilter = filters[idx] as FenceFilter
            if (currentFilter.fence.geometry == filter.fence.geometry) {
                return idx
            }
        }
        return -1
    }

    /**
     * A missing provider or a null criterion gives an empty set, which makes evaluateSequence
     * return false.
     */
    private fun fencesOfFilter(firstFilter: FenceFilter): LinkedHashSet<Fence> {
        @Suppress("UNCHECKED_CAST")
        val fences = firstFilter.getCriterionProvider("Fences")?.getCriterion() as Set<Fence>? ?: setOf()
        return LinkedHashSet(fences)
    }

    fun retainFencesWithFilter(hitList: LinkedHashSet<Fence>): LinkedHashSet<Fence> {
        val finalSet = LinkedHashSet<Fence>()
        for (hitFence in hitList) {
            val crossingFilter = findFilterForFence(hitFence)
            if (crossingFilter != null) {
                finalSet.add(hitFence)
            }
        }
        return finalSet
    }

    /**
     * Same geometry match as indexOfFence, but it returns the filter itself; with duplicate
     * geometries the earliest filter wins.
     */
    private fun findFilterForFence(fence: Fence): FenceFilter? {
        if (filters.size == 0) return null
        for (index in filters.indices) {
            val filter = filters[index] as FenceFilter
            if (filter.fence.geometry == fence.geometry) {
                return filter
            }
        }
        return null
    }

    private fun isValidSequence(
        hitFences: LinkedHashSet<Fence>,
        context: Context?,
        criterion: Date,
        size: Int,
        hitFence: Fence,
        location: LocationUpdate,
        logger: Logger?
    ): Boolean {
        // With a single hit, order is judged against lastCrossedFilter; if lastCrossedFilter is
        // not a fence-type filter, the result is false.
        if (size == 1) {
            // for a single hitFence: without a lastCrossedFilter the sequence is valid,
            // otherwise the hit fence must be the last crossed one or come after it
            val lastCrossed = lastCrossedFilter ?: return true
            val hitGeometry = hitFence.geometry
            if (lastCrossed.filterType == Filter.FilterType.FENCE.jsonName) {
                val lastCrossedFence = (lastCrossed as FenceFilter)
                if (lastCrossedFence.fence.geometry == hitGeometry) {
                    if (context != null)
                        // Hitting the same fence again records a fresh crossing, but only when a
                        // context is present.
                        recordCrossing(context, createDetailsCache(context), lastCrossed, location)
                    logger?.log("lastCrossedFilter is same as Current hit Geometry", true, true)
                    return true
                }

                //if lastCrossedFence index is lower than current hit Fence index then true
                val checkSequence =
                    indexOfFence(lastCrossedFence) < indexOfFence(findFilterForFence(hitFence))
                logger?.log("lastCrossedFilter and currentFence sequence check $checkSequence", true, true)
                return checkSequence
            }
            return false
        }

        // With several hits, lastCrossedFilter is ignored and indexes must not decrease in hit
        // order: indexes 0 then 2 pass, 2 then 1 fail.
        var indexLastFence = -1
        for (geofence in hitFences) {
            logger?.log("Checking Sequence for ${geofence.name}", true, true)
            val index = indexOfFence(findFilterForFence(geofence))
            if (index == -1) return false
            if (indexLastFence > index) return false
            indexLastFence = index
        }
        logger?.log("Valid sequence within hitGeometries ", true, true)
        return true
    }


    /**
     * Equality and hashCode use only the four constructor values and ignore crossings and
     * lastCrossedFilter; compareTo makes NaN equal to NaN and 0.0 unequal to -0.0, matching
     * Double.hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SequenceFilter) return false

        if (this.percentage.compareTo(other.percentage) != 0) return false
        if (dwellTime != other.dwellTime) return false
        if (filters != other.filters) return false
        if (filterType != other.filterType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = percentage.hashCode()
        result = 31 * result + dwellTime.hashCode()
        result = 31 * result + filters.hashCode()
        result = 31 * result + filterType.hashCode()
        return result
    }

    override fun toString(): String {
        return "SequenceFilter(percentage=$percentage, timeOutSeconds=$dwellTime, filters=$filters, filterType=$filterType)"
    }

}
