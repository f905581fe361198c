/*
 * Passes its type name and provider key straight to CriterionFilter, keeping every other default.
 */
package au.com.melmeren.ruleEngine.model.filter

abstract class KeyedFilter(
    private val filterTypeName: String,
    private val providerKey: String) : CriterionFilter(filterType = filterTypeName, criterionProviderKey = providerKey)
