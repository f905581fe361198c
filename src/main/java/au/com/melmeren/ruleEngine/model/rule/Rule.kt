/*
 * Ties a name and a Filter to a mutable list of actions and an optional Destination, and gives
 * actions and destination defaults that JSON reading can fall back on.
 */
package au.com.melmeren.ruleEngine.model.rule

import au.com.melmeren.ruleEngine.model.action.ManageableAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
class Rule(
        val name: String,
        val actions: MutableList<ManageableAction> = mutableListOf(),
        val filter: Filter,
        val destination: Destination? = null
) : Serializable
