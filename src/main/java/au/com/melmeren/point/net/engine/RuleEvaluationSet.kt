package au.com.melmeren.point.net.engine

import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.rule.Rule

/**
 * [RuleEvaluationSet] collects together [ISpatialObject]s, [Filter]s and [Rule]'s from
 * callbacks as they are recieved asynchronously until they are complete. Then the members are
 * availble for evaluation.
 *
 * @property id A String id for this rule evaluation set that is used to differentiate multiple
 *            in-progress rule evaluation sets.
 * @property spatialObjects The set of [ISpatialObject]s currently connected to the rule evaluation.
 * @property filters The set of [Filter]s currently connected to the rule evaluation.
 * @property rules The set of [Rule]'s currently connected to the rule evaluation.
 *
 */
internal class RuleEvaluationSet(val id: String) {
    private val _spatialObjects = mutableSetOf<ISpatialObject>()
    /**
     * Returns a copy, so callers cannot change the set and later adds do not show up in a set
     * already returned.
     */
    val spatialObjects: Set<ISpatialObject> get() = _spatialObjects.toSet()

    private val _filters = mutableSetOf<Filter>()
    val filters: Set<Filter> get() = _filters.toSet()

    private val _rules = mutableSetOf<Rule>()
    val rules: Set<Rule> get() = _rules.toSet()

    /**
     * Returns true when the rule Evaluation Set is complete and
     * when the set has one or more [ISpatialObject]s, [Filter]s and [Rule]'s
     */
    val isComplete: Boolean get() = (_spatialObjects.isNotEmpty() && _filters.isNotEmpty() && _rules.isNotEmpty())

    /**
     * Set semantics: adding an equal element again is ignored and returns false.
     */
    fun addSpatialObject(spatialObject: ISpatialObject) = _spatialObjects.add(spatialObject)
    fun addFilter(filter: Filter) = _filters.add(filter)
    fun addRule(rule:Rule) = _rules.add(rule)

    /**
     * Empties all three sets, which makes isComplete false again. The id is kept.
     */
    fun clear() {
        _spatialObjects.clear()
        _filters.clear()
        _rules.clear()
    }
}
