package au.com.melmeren.application.model.filter.impl

import android.content.Context
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.SpatialFilter
import au.com.melmeren.util.id.IdGenerator
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * This implementation of [CriterionFilter] passes when the fences given as criterion contain [fence].
 * @property fence the [Fence] object used for the geofencing
 * @property criterionProviderKey the [String] key of the criterion provider
 *
 * @see [CriterionFilter]
 */
@JsonClass(generateAdapter = true)
internal data class FenceFilter(
        val fence: Fence,
        override val name: String,
        override val id: String = IdGenerator().generate(),
        override val filterType: String = Filter.FilterType.FENCE.jsonName,
        val criterionProviderKey: String = "Fences",
        var fences: Set<Fence> = hashSetOf(fence),
        override val spatialObject: ISpatialObject = fence
) :
        CriterionFilter(id, name, filterType, criterionProviderKey),
        SpatialFilter, Comparable<Filter>, Serializable {

    /**
     * Passes only when some fence in criterion equals this filter's fence by ==. An empty
     * criterion gives false.
     */
    override fun evaluateInternal(context: Context?, criterion: Any?, location: LocationUpdate): Boolean {
        (criterion as Set<*>).forEach {
            if (it == fence) return true
        }
        return false
    }

    /**
     * Orders by fence id. Comparing with any other Filter type throws NotImplementedError.
     */
    override fun compareTo(other: Filter): Int {
        if (other is FenceFilter) {
            return fence.id.compareTo(other.fence.id)
        }
        throw NotImplementedError("Other Filter type not supported")
    }
}
