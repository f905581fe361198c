/*
 * Converts between the JSON list and a HashSet. Duplicate filters therefore collapse on read by
 * their equals, and the written order follows the set's iteration, not the original list.
 */
package au.com.melmeren.point.data

import au.com.melmeren.ruleEngine.model.filter.Filter
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/** A HashSet of filters as a JSON array, each filter through the polymorphic filter factory. */
object FilterHashSetMoshiAdapter {

    @FromJson
    fun fromJson(filters: List<@JvmSuppressWildcards Filter>): HashSet<Filter> = HashSet(filters)

    @ToJson
    fun toJson(filters: HashSet<Filter>): List<Filter> = filters.toList()
}
