/*
 * Base for filters whose result depends on a value pulled from one CriterionProvider, accepted
 * under a single key. Evaluation asks the provider for its current criterion and re-runs the
 * subclass check only when that criterion differs from the last one seen; otherwise it reuses the
 * result that Filter.evaluate stored. The provider and the criterion cache are transient and so
 * left out of the serialized form.
 */
package au.com.melmeren.ruleEngine.model.filter

import android.content.Context
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.util.id.IdGenerator

abstract class CriterionFilter(
    @field: Transient open val id: String = IdGenerator().generate(),
    name: String = "",
    filterType: String, @field: Transient private val criterionProviderKey: String,
    /**
     * The only key under which a [CriterionProvider] may be set on this filter
     */
    open val cachedCriterionProviderKey: String = criterionProviderKey
) :
    Filter(name = name, filterType = filterType, id = id) {
    /**
     * The filter type of this filter
     */
    @Transient
    private val criterionFilterType: String = filterType

    /**
     * The [CriterionProvider] being filtered on
     */
    @Transient
    private var criterionProvider: CriterionProvider? = null

    /**
     * The last criterion for which this filter was evaluated
     */
    @Transient
    private var lastEvaluatedCriterion: Any? = null

    /**
     * The set of cached [CriterionProvider] keys
     */
    var cachedCriterionProviderKeys: Set<String> = HashSet()

    override fun evaluateInternal(context: Context?, location: LocationUpdate): Boolean {
        var evaluation: Boolean = false
        val criterionProvider: CriterionProvider? = criterionProvider
        // With no provider set, the result is always false.
        if (criterionProvider != null) {
            val criterion: Any? = criterionProvider.criterion
            // Reuse is decided by equality. On the first call lastEvaluatedCriterion is null, so a
            // provider whose criterion is null gets the stored lastEvaluation, false until
            // evaluate has run, and the subclass check is not called.
            if (criterion != lastEvaluatedCriterion) {
                lastEvaluatedCriterion = criterion
                evaluation = evaluateInternal(context, criterion, location)
            } else {
                evaluation = lastEvaluation
            }
        }
        return evaluation
    }

    open fun getCriterionProvider(providerKey: String): CriterionProvider? {
        // Any key other than the cached one yields null, even when a provider is set.
        return if (providerKey == cachedCriterionProviderKey) {
            criterionProvider
        } else null
    }

    open fun setCriterionProvider(providerKey: String, criterionProvider: CriterionProvider) {
        // A mismatched key throws instead of being ignored, so a filter holds at most one
        // provider.
        if (providerKey != cachedCriterionProviderKey)
            throw RuntimeException("Attempted to set a criterionProvider for unknown criterionProvider key '$providerKey', only the key '$cachedCriterionProviderKey' is expected by ${javaClass.simpleName}")
        this.criterionProvider = criterionProvider
    }

    protected abstract fun evaluateInternal(context: Context?, criterion: Any?, location: LocationUpdate): Boolean
}
