/*
 * Reads and writes PercentageCrossedFilter as a JSON object with seven named fields, using one
 * field adapter per field taken from the Moshi instance at construction. fromJson accepts the
 * fields in any order and rejects explicit nulls. It requires percentage, timeOutSeconds and
 * filters. It builds the object directly when filterType is present, and through a reflectively
 * found constructor that fills defaults when it is not. The remaining three fields are assigned
 * after construction and keep the object's own values when absent. toJson writes all seven fields
 * in a fixed order, writing the dwellTime property under the timeOutSeconds name and
 * crossedDetails under crossedFilters.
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

/**
 * Moshi JSON adapter for [PercentageCrossedFilter].
 *
 * @see JsonAdapter
 */
class PercentageCrossedFilterJsonAdapter : JsonAdapter<PercentageCrossedFilter> {

    /**
     * Reflective constructor looked up on the first read that lacks filterType, then reused by
     * later such reads on this adapter instance.
     */
    private var constructorCache: Constructor<PercentageCrossedFilter>? = null
    /**
     * options contain PercentageCrossedFilter class json library options
     */
    private var options: JsonReader.Options = JsonReader.Options.of(
        "percentage",
        "timeOutSeconds",
        "filters",
        "filterType",
        "crossedFilters",
        "cachedCriterionProviderKeys",
        "lastEvaluation"
    )

    /**
     * One adapter per JSON field; all are assigned in the constructor, so they are ready before
     * any read or write.
     */
    private var doubleAdapter: JsonAdapter<Double>
    private var longAdapter: JsonAdapter<Long>
    private var filtersAdapter: JsonAdapter<List<Filter>>
    private var filterTypeAdapter: JsonAdapter<String>
    private var crossedFiltersAdapter: JsonAdapter<MutableMap<Filter, CrossedFenceDetails>>
    private var keysAdapter: JsonAdapter<Set<String>>
    private var lastEvaluationAdapter: JsonAdapter<Boolean>

    constructor(moshi: Moshi) : super() {
        // Double, Long and Boolean adapters are requested for the primitive types, and each lookup
        // passes the JSON field name along.
        doubleAdapter = moshi.adapter(Double::class.javaPrimitiveType!!, emptySet(), "percentage")
        longAdapter = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "timeOutSeconds")
        filtersAdapter = moshi.adapter(
            Types.newParameterizedType(List::class.java, Filter::class.java),
            emptySet(),
            "filters"
        )
        filterTypeAdapter = moshi.adapter(String::class.java, emptySet(), "filterType")
        crossedFiltersAdapter = moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                Filter::class.java,
                CrossedFenceDetails::class.java
            ),
            emptySet(),
            "crossedFilters"
        )
        keysAdapter = moshi.adapter(
            Types.newParameterizedType(
                Set::class.java,
                String::class.java
            ), emptySet(), "cachedCriterionProviderKeys"
        )
        lastEvaluationAdapter = moshi.adapter(
            Boolean::class.javaPrimitiveType!!,
            emptySet(), "lastEvaluation"
        )
    }

    override fun fromJson(reader: JsonReader): PercentageCrossedFilter {
        // Each field starts as null, so after the loop null means the name never appeared; a JSON
        // null that is present throws at once instead.
        var percentage: Double? = null
        var timeOutSeconds: Long? = null
        var filters: List<Filter>? = null
        var filterType: String? = null
        var crossedFilters: MutableMap<Filter, CrossedFenceDetails>? = null
        var keys: Set<String>? = null
        var lastEvaluation: Boolean? = null
        // Default-argument mask for the reflective constructor: it starts at -1 with every bit
        // set, and only reading filterType clears a bit (bit 3), which leaves -9.
        var mask1 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the position of the matched name in options, so the order of the
            // seven names must match cases 0 to 6; a name not in options gives -1.
            when (reader.selectName(options)) {
                0 -> {
                    percentage = doubleAdapter.fromJson(reader)
                    if (percentage == null) {
                        throw Util.unexpectedNull(
                            "percentage", "percentage",
                            reader
                        )
                    }
                }
                1 -> {
                    timeOutSeconds = longAdapter.fromJson(reader)
                    if (timeOutSeconds == null) {
                        throw Util.unexpectedNull(
                            "timeOutSeconds", "timeOutSeconds",
                            reader
                        )
                    }
                }
                2 -> {
                    filters = filtersAdapter.fromJson(reader)
                    if (filters == null) {
                        throw Util.unexpectedNull(
                            "filters", "filters",
                            reader
                        )
                    }
                }
                3 -> {
                    filterType = filterTypeAdapter.fromJson(reader)
                    if (filterType == null) {
                        throw Util.unexpectedNull(
                            "filterType", "filterType",
                            reader
                        )
                    }
                    // 0xfffffff7 as an Int is -9; clearing bit 3 marks the fourth constructor
                    // argument, filterType, as supplied rather than defaulted.
                    mask1 = mask1 and 0xfffffff7.toInt()
                }
                4 -> {
                    crossedFilters = crossedFiltersAdapter.fromJson(reader)
                    if (crossedFilters == null) {
                        throw Util.unexpectedNull(
                            "crossedFilters", "crossedFilters",
                            reader
                        )
                    }
                }
                5 -> {
                    keys = keysAdapter.fromJson(reader)
                    if (keys == null) {
                        throw Util.unexpectedNull(
                            "cachedCriterionProviderKeys",
                            "cachedCriterionProviderKeys", reader
                        )
                    }
                }
                6 -> {
                    lastEvaluation = lastEvaluationAdapter.fromJson(reader)
                    if (lastEvaluation == null) {
                        throw Util.unexpectedNull(
                            "lastEvaluation", "lastEvaluation",
                            reader
                        )
                    }
                }
                -1 -> {
                    // Unknown names are skipped together with their values, so extra JSON fields
                    // do not fail the read.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Required-field checks run after endObject, so the whole object is consumed first; a
        // missing percentage, timeOutSeconds or filters throws missingProperty.
        reader.endObject()
        val result: PercentageCrossedFilter
        // -9 means filterType was read and found non-null, so the plain constructor is used and
        // filterType!! cannot fail.
        if (mask1 == -9) {
            if (percentage == null) {
                throw Util.missingProperty("percentage", "percentage", reader)
            }
            if (timeOutSeconds == null) {
                throw Util.missingProperty("timeOutSeconds", "timeOutSeconds", reader)
            }
            if (filters == null) {
                throw Util.missingProperty("filters", "filters", reader)
            }
            result = PercentageCrossedFilter(
                percentage,
                timeOutSeconds,
                filters,
                filterType!!
            )
        } else {
            // filterType was absent, so the mask stays -1 and null is passed for filterType,
            // leaving the constructor to apply its own default; the trailing null fills the marker
            // parameter.
            var localConstructor: Constructor<PercentageCrossedFilter>? =
                this.constructorCache
            if (localConstructor == null) {
                localConstructor =
                    PercentageCrossedFilter::class.java.getDeclaredConstructor(
                        Double::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType,
                        List::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    )
                this.constructorCache = localConstructor
            }
            if (percentage == null) {
                throw Util.missingProperty("percentage", "percentage", reader)
            }
            if (timeOutSeconds == null) {
                throw Util.missingProperty("timeOutSeconds", "timeOutSeconds", reader)
            }
            if (filters == null) {
                throw Util.missingProperty("filters", "filters", reader)
            }
            // localConstructor is non-null here because the lookup above either returned a
            // constructor or threw.
            result = localConstructor!!.newInstance(
                percentage, timeOutSeconds, filters, filterType,
                mask1, null
            )
        }
        // Optional fields are set after construction; absent ones keep the value the new object
        // started with, so these assignments never store null.
        result.crossedDetails = crossedFilters ?: result.crossedDetails
        result.cachedCriterionProviderKeys = keys ?: result.cachedCriterionProviderKeys
        result.lastEvaluation = lastEvaluation ?: result.lastEvaluation

        return result
    }

    override fun toString(): String {
        val builder = StringBuilder(45)
        builder.append("GeneratedJsonAdapter(").append("PercentageCrossedFilter").append(')')
        return builder.toString()
    }

    override fun toJson(writer: JsonWriter, value_: PercentageCrossedFilter?) {
        // Null values are rejected; a caller that must write null has to wrap this adapter with
        // nullSafe.
        value_ ?: throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values."
        )
        // All seven names are always written, in the same order as options, so fromJson can read
        // this output back and always sees filterType.
        writer.beginObject()
        writer.name("percentage")
        this.doubleAdapter.toJson(writer, value_.percentage)
        writer.name("timeOutSeconds")
        this.longAdapter.toJson(writer, value_.dwellTime)
        writer.name("filters")
        this.filtersAdapter.toJson(writer, value_.filters)
        writer.name("filterType")
        this.filterTypeAdapter.toJson(writer, value_.filterType)
        writer.name("crossedFilters")
        this.crossedFiltersAdapter.toJson(writer, value_.crossedDetails)
        writer.name("cachedCriterionProviderKeys")
        this.keysAdapter.toJson(writer, value_.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        this.lastEvaluationAdapter.toJson(writer, value_.lastEvaluation)
        writer.endObject()
    }
}
