/*
 * Reads and writes a SequenceFilter as a JSON object with eight named keys, handing each value to
 * a Moshi adapter that is fetched once when this adapter is built. fromJson matches each name
 * against the options table and keeps the value in a local. It then builds the object: directly
 * when filterType was read, otherwise through the Kotlin defaults constructor, which is found by
 * reflection and cached in constructorRef. lastCrossedFilter, crossedFilters,
 * cachedCriterionProviderKeys and lastEvaluation are not constructor arguments, so they are
 * assigned on the built object afterwards. toJson writes all eight keys and stores dwellTime under
 * the key timeOutSeconds.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import au.com.melmeren.point.model.CrossedFenceDetails
import au.com.melmeren.ruleEngine.model.filter.Filter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SequenceFilterJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SequenceFilter>() {
    /**
     * The order of these names sets the index selectName returns, so the when branches in fromJson
     * must stay in step with it: index 0 is percentage and index 7 is lastEvaluation.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("percentage", "timeOutSeconds", "filters",
                    "filterType", "lastCrossedFilter", "crossedFilters",
                    "cachedCriterionProviderKeys", "lastEvaluation")

    private val percentageAdapter: JsonAdapter<Double> =
            moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "percentage")

    private val timeOutSecondsAdapter: JsonAdapter<Long> =
            moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "timeOutSeconds")

    private val filtersAdapter: JsonAdapter<List<Filter>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Filter::class.java),
                    emptySet(), "filters")

    private val filterTypeAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "filterType")

    private val lastCrossedFilterAdapter: JsonAdapter<Filter> =
            moshi.adapter(Filter::class.java, emptySet(), "lastCrossedFilter")

    /**
     * The keys of this map are Filter objects, so each filter class's equals and hashCode decide
     * which decoded entries count as the same key.
     */
    private val crossedFiltersAdapter: JsonAdapter<MutableMap<Filter, CrossedFenceDetails>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, Filter::class.java,
                    CrossedFenceDetails::class.java), emptySet(), "crossedFilters")

    private val cachedCriterionProviderKeysAdapter: JsonAdapter<Set<String>> =
            moshi.adapter(Types.newParameterizedType(MutableSet::class.java, String::class.java),
                    emptySet(), "cachedCriterionProviderKeys")

    private val lastEvaluationAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "lastEvaluation")

    @Volatile
    private var constructorRef: Constructor<SequenceFilter>? = null

    /**
     * Capacity 36 is the exact length of the result: 21 characters of prefix, 14 of class name and
     * 1 closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("SequenceFilter").append(')')
    }

    override fun fromJson(reader: JsonReader): SequenceFilter {
        var percentage: Double? = null
        var timeOutSeconds: Long? = null
        var filters: List<Filter>? = null
        var filterType: String? = null
        var lastCrossedFilter: Filter? = null
        var crossedFilters: MutableMap<Filter, CrossedFenceDetails>? = null
        var cachedCriterionProviderKeys: Set<String>? = null
        var lastEvaluation: Boolean? = null
        // Tells an explicit JSON null apart from an absent key, because lastCrossedFilter accepts
        // null. A null in the input is applied, while an absent key leaves the value the
        // constructor gave.
        var lastCrossedFilterSet = false
        // Bit mask for the defaults constructor, where a set bit asks it to use that parameter's
        // default; -1 sets every bit.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for any key other than lastCrossedFilter throws here instead of
                // being stored.
                0 -> percentage = percentageAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "percentage", "percentage", reader)
                1 -> timeOutSeconds = timeOutSecondsAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "timeOutSeconds", "timeOutSeconds", reader)
                2 -> filters =
                        filtersAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("filters", "filters", reader)
                // Bit 3 stands for the fourth constructor parameter, so 0xfffffff7 clears only
                // that bit. The mask is assigned outright because filterType is the only parameter
                // whose bit this adapter changes.
                3 -> {
                    filterType = filterTypeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("filterType", "filterType", reader)
                    // Marks filterType as present so its default is not applied.
                    mask = 0xfffffff7.toInt()
                }
                4 -> {
                    lastCrossedFilter = lastCrossedFilterAdapter.fromJson(reader)
                    lastCrossedFilterSet = true
                }

                5 -> crossedFilters =
                        crossedFiltersAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("crossedFilters", "crossedFilters", reader)
                6 -> cachedCriterionProviderKeys = cachedCriterionProviderKeysAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("cachedCriterionProviderKeys",
                                "cachedCriterionProviderKeys", reader)
                7 -> lastEvaluation =
                        lastEvaluationAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                                "lastEvaluation", "lastEvaluation", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask equals 0xfffffff7 only if filterType was read; otherwise it is still -1 and the
        // reflective path runs. On both paths a missing percentage, timeOutSeconds or filters
        // throws missingProperty.
        val result = if (mask == 0xfffffff7.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            SequenceFilter(
                    percentage = percentage ?: throw Util.missingProperty("percentage", "percentage",
                            reader),
                    dwellTime = timeOutSeconds ?: throw Util.missingProperty("timeOutSeconds",
                            "timeOutSeconds", reader),
                    filters = filters ?: throw Util.missingProperty("filters", "filters", reader),
                    filterType = filterType!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<SequenceFilter> = this.constructorRef
            ?: SequenceFilter::class.java.getDeclaredConstructor(
                    Double::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    List::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // filterType may be null here because its bit in mask is set, so the constructor uses
            // its own default and ignores the argument. The trailing null fills the marker
            // parameter.
            localConstructor.newInstance(
                    percentage ?: throw Util.missingProperty("percentage", "percentage", reader),
                    timeOutSeconds ?: throw Util.missingProperty("timeOutSeconds", "timeOutSeconds",
                            reader),
                    filters ?: throw Util.missingProperty("filters", "filters", reader),
                    filterType,
                    mask,
                    null
            )
        }.apply {
            // This runs on the result of either branch, so a lastCrossedFilter key that was read,
            // even one holding null, replaces whatever the constructor assigned.
            if (lastCrossedFilterSet) {
                this.lastCrossedFilter = lastCrossedFilter
            }
        }
        // These locals are null only when the key was missing, because explicit nulls threw while
        // reading. An absent key therefore keeps the value the object already holds.
        result.crossedDetails = crossedFilters ?: result.crossedDetails
        result.cachedCriterionProviderKeys =
                cachedCriterionProviderKeys ?: result.cachedCriterionProviderKeys
        result.lastEvaluation = lastEvaluation ?: result.lastEvaluation
        return result
    }

    /**
     * Always writes all eight keys, so reading the output back with fromJson finds filterType and
     * takes the direct constructor path.
     */
    override fun toJson(writer: JsonWriter, value_: SequenceFilter?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("percentage")
        percentageAdapter.toJson(writer, value_.percentage)
        writer.name("timeOutSeconds")
        // dwellTime goes out under the key timeOutSeconds, which is the name fromJson reads into
        // the dwellTime constructor argument.
        timeOutSecondsAdapter.toJson(writer, value_.dwellTime)
        writer.name("filters")
        filtersAdapter.toJson(writer, value_.filters)
        writer.name("filterType")
        filterTypeAdapter.toJson(writer, value_.filterType)
        writer.name("lastCrossedFilter")
        lastCrossedFilterAdapter.toJson(writer, value_.lastCrossedFilter)
        writer.name("crossedFilters")
        crossedFiltersAdapter.toJson(writer, value_.crossedDetails)
        writer.name("cachedCriterionProviderKeys")
        cachedCriterionProviderKeysAdapter.toJson(writer, value_.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        lastEvaluationAdapter.toJson(writer, value_.lastEvaluation)
        writer.endObject()
    }
}
