package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context

import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.Filter

import com.squareup.moshi.JsonClass

/**
 * [Filter] that returns true when the bearing criterion lies within the given range of angles.
 */
@JsonClass(generateAdapter = true)
data class BearingFilter(var fromAngle: Double = 0.0, val toAngle: Double = 0.0, override val filterType: String = Filter.FilterType.BEARING.jsonName, val criterionProviderKey: String = CriterionKeys.Bearing.toString()) : CriterionFilter(filterType = filterType, criterionProviderKey = criterionProviderKey) {

    override fun evaluateInternal(context: Context?, criterion: Any?, location: LocationUpdate): Boolean {
        // A null or non-Double criterion makes this cast throw instead of returning false.
        return matchesCriterion(context, criterion as Double, location)
    }

    protected fun matchesCriterion(context: Context?, criterion: Double, location: LocationUpdate): Boolean {
        // Negative and NaN bearings never match, whatever the range.
        return criterion >= 0 && isWithinBearing(criterion, this. fromAngle, this. toAngle)
    }

    /**
     * Returns true if [value] lies after [start] and up to [end], going in increasing angle and wrapping at 360.
     * [start] can be bigger or smaller than  [end]
     */
    private fun isWithinBearing( value: Double,  start: Double,  end: Double): Boolean{
        // Shifts both ends so that value sits at 0. Only one 360 is added, so each difference is
        // taken to lie within (-360, 360).
        val startNorm: Double = if (start - value < 0) start - value + 360f else start - value
        val endNorm: Double = if (end - value < 0) end - value + 360f else end - value
        // This is true for the half-open range (start, end]. For start 350, end 10 and value 0,
        // the shifted ends are 350 and 10, so it is true. For value 350 they are 0 and 20, so it
        // is false. When start equals end, nothing matches.
        return endNorm < startNorm
    }
}
