package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context
import au.com.melmeren.FenceDetailsCache
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.point.model.CrossedFenceDetails
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.Filter
import org.threeten.bp.Instant
import java.util.Date

/**
 * The base class for a [Filter] that records when and where the fences of interest were "crossed",
 * and expires those crossings once they are [dwellTime] seconds old.
 */
abstract class BaseCrossedFilter(
    percentage: Double = 0.0,
    dwellTime: Long = 0,
    override val name: String = "",
    private val description: String = "",
    filters: List<Filter> = arrayListOf(),
    criterionProviderKey: String = CriterionKeys.Time.toString(),
    filterType: String
) : CriterionFilter(name = name, filterType = filterType, criterionProviderKey = criterionProviderKey), Cloneable {


    /**
     * Details of the recorded crossings, keyed by the filter whose fence was crossed.
     */
    @Volatile
    @JvmField
    var crossedDetails: MutableMap<Filter, CrossedFenceDetails> = LinkedHashMap()

    /**
     * Every method in this class that changes crossedDetails holds this lock.
     */
    private val lock: Any = Any()

    /**
     * Remove any entries in [crossedDetails] that are at least [dwellTime] seconds old.
     *
     * @param context App or service context.
     * @param criterion Date against which the age of each record is measured.
     */
    protected fun expireCrossings(context: Context?, criterion: Date) {
        // Nothing expires while id is blank. The persisted details are also left alone in that
        // case.
        if (crossedDetails.isNotEmpty() && id.isNotBlank()) {
            synchronized(lock) {
                // An explicit iterator allows removal during traversal without
                // ConcurrentModificationException.
                val it = crossedDetails.iterator()
                while (it.hasNext()) {
                    val entry = it.next()
                    val filter = entry.key
                    val details = entry.value

                    if (filter != null) {
                        // Integer division truncates toward zero. For example, 119,999 ms gives
                        // 119 s, so with a dwell of 120 the crossing is kept. A criterion earlier
                        // than the crossing gives a negative age.
                        val diff = (criterion.time - details.location.time.toEpochMilli()) / 1000 // difference in seconds
                        // A dwell time of 0 expires every crossing whose age is zero or more on
                        // the first call.
                        if (diff >= dwellTime) {
                            // The crossing has reached the dwell time,
                            // Remove it from the details, as it has expired.
                            it.remove()
                            // Without a context, only the in-memory entry goes and the persisted
                            // copy remains.
                            if (context != null) {
                                createDetailsCache(context).removeDetails(filterKey(filter))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove all entries in [crossedDetails], irrespective of their age.
     *
     * @param context app or service context.
     */
    fun clearCrossings(context: Context?) {
        synchronized(lock) {
            if (context != null) {
                val detailsCache = createDetailsCache(context)
                // Persisted entries are removed before the map is cleared, while their keys are
                // still available.
                crossedDetails.entries.forEach { detailsCache.removeDetails(filterKey(it.key)) }
            }
            crossedDetails.clear()
        }
    }

    public override fun clone(): Any {
        // Always returns a new PercentageCrossedFilter built from the three getters. Recorded
        // crossings, name and description are not carried over.
        return PercentageCrossedFilter(percentage = percentage, dwellTime = dwellTime, filters = filters)
    }

    /**
     * Record that a fence has been crossed.
     *
     * @param context Application context.
     * @param detailsCache Details cache for persistence.
     * @param filter the filter whose fence has been crossed.
     * @param location the location as reported by the SDK.
     */
    fun recordCrossing(context: Context?, detailsCache: FenceDetailsCache?,
                       filter: Filter, location: LocationUpdate) {
        synchronized(lock) {
            val crossedFenceDetails = CrossedFenceDetails(location)
            if (context != null && detailsCache != null) {
                // This is skipped unless both context and detailsCache are given. The map entry still
                // replaces any earlier crossing for the same filter.
                detailsCache.saveDetails(filterKey(filter), crossedFenceDetails)
            }
            crossedDetails[filter] = crossedFenceDetails
        }
    }

    /**
     * Record that a fence has been crossed.
     *
     * @param context Application context.
     * @param detailsCache Details cache for persistence.
     * @param filter the filter whose fence has been crossed.
     * @param location the location as reported by the SDK.
     * @param crossTime time at which the crossing occurred
     */
    fun recordCrossingAt(context: Context?, detailsCache: FenceDetailsCache?,
                       filter: Filter, location: LocationDetails, crossTime: Instant) {
        synchronized(lock) {
            val crossedFenceDetails = CrossedFenceDetails(location, crossTime)
            // Same persistence rule as recordCrossing, but the crossing time comes from crossTime.
            if (context != null && detailsCache != null) {
                detailsCache.saveDetails(filterKey(filter), crossedFenceDetails)
            }
            crossedDetails[filter] = crossedFenceDetails
        }
    }

    /**
     * Filters that are not FenceFilter, or have no fence id, all share the key "Unknown". Their
     * persisted details therefore overwrite each other.
     */
    fun filterKey(filter: Filter): String = (filter as? FenceFilter)?.fence?.id ?: "Unknown"

    abstract val filters: List<Filter>

    abstract val percentage: Double

    abstract val dwellTime: Long

    /**
     * Factory method for the FenceDetailsCache
     */
    protected fun createDetailsCache(context: Context?): FenceDetailsCache {
        // A new cache instance is made on every call.
        return FenceDetailsCache(context)
    }
}
