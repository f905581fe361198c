package au.com.melmeren.ruleEngine.model.filter

import android.content.Context
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.util.id.IdGenerator
import java.io.Serializable

/**
 * Base Filter class.
 */
abstract class Filter(
    open val name: String, private val description: String = "",
    /**
     * Filter type, not serialized
     */
    @field: Transient open val filterType: String,
    private val id: String = IdGenerator().generate()
) :
    Serializable {
    /**
     * Filter types, each with the name used for it in JSON
     */
    enum class FilterType(val jsonName: String) {
        /**
         * jsonName is the text matched in JSON, so changing a value changes which JSON filter type
         * maps to each constant.
         */
        FENCE("fence"), COMPOSITE("composite"), SPEED("speed"), BEARING("bearing"),
        TIME_OF_DAY_RANGE("timeOfDayRange"), CALENDER_DATE_RANGE("calendarDateRange"),
        PERCENTAGE_CROSSED("percentageCrossed"), SEQUENCE("sequence")
    }

    /**
     * The result of the last [evaluate]
     */
    var lastEvaluation: Boolean = false

    /**
     * Evaluates if the filter conditions are met based on passed context and [LocationUpdate]
     *
     * @param context  - Application or Service context
     * @param location - Location at the instance when the filter is being evaluated
     *
     * @return boolean value for result of the evaluation (true - filter is satisfied, false - filter is not satisfied)
     */
    fun evaluate(context: Context?, location: LocationUpdate): Boolean {
        // The result is stored before returning so that subclasses can return it again when their
        // input has not changed; it stays false until the first evaluate.
        lastEvaluation = evaluateInternal(context, location)
        return lastEvaluation
    }

    /**
     * Evaluates if the filter conditions are met based on passed context and [LocationUpdate]
     *
     * @param context  - Application or Service context
     * @param location - Location at the instance when the filter is being evaluated
     *
     * @return boolean value for result of the evaluation (true - filter is satisfied, false - filter is not satisfied)
     */
    protected abstract fun evaluateInternal(context: Context?, location: LocationUpdate): Boolean

}
