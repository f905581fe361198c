/*
 * Converts TimeOfDayRangeFilter to and from JSON with Moshi, using one delegate adapter per field
 * type. fromJson reads each known name into a local variable and keeps a bitmask of the
 * constructor parameters that appeared. If all three appeared, it calls the regular constructor.
 * Otherwise it calls the defaults-aware constructor by reflection, so the missing parameters take
 * their declared defaults. The two inherited properties are assigned after construction, and
 * toJson writes all five fields back out.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import au.com.melmeren.schedule.model.range.TimeOfDayRange
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TimeOfDayRangeFilterJsonAdapter(moshi: Moshi) : JsonAdapter<TimeOfDayRangeFilter>() {
    private val options: JsonReader.Options = JsonReader.Options.of("timeOfDayRange", "filterType",
        "criterionProviderKey", "cachedCriterionProviderKeys", "lastEvaluation")

    private val timeOfDayRangeAdapter: JsonAdapter<TimeOfDayRange> = moshi.adapter(TimeOfDayRange::class.java,
        emptySet(), "timeOfDayRange")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "filterType")

    private val setAdapter: JsonAdapter<Set<String>> =
        moshi.adapter(Types.newParameterizedType(Set::class.java, String::class.java), emptySet(),
        "cachedCriterionProviderKeys")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "lastEvaluation")

    @Volatile
    private var constructorRef: Constructor<TimeOfDayRangeFilter>? = null

    override fun fromJson(reader: JsonReader): TimeOfDayRangeFilter {
        var timeOfDayRange: TimeOfDayRange? = null
        var filterType: String? = null
        var criterionProviderKey: String? = null
        var cachedCriterionProviderKeys: Set<String>? = null
        var lastEvaluation: Boolean? = null
        // Starts with every bit set, and each constructor field clears its own bit: timeOfDayRange
        // clears bit 0, filterType bit 1, criterionProviderKey bit 2. With all three present, -1
        // and ~1 and ~2 and ~4 gives -8. With only timeOfDayRange present, the mask is -2, so bits
        // 1 and 2 still ask for defaults.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the name's index in options, or -1 for a name not listed there;
            // such names are skipped with their values, so extra keys do not fail parsing.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null here throws instead of falling back to the default; only an
                    // absent key leaves the bit set for a default.
                    timeOfDayRange = timeOfDayRangeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "timeOfDayRange", "timeOfDayRange", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    filterType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filterType",
                        "filterType", reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    criterionProviderKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "criterionProviderKey", "criterionProviderKey", reader)
                    mask = mask and 4.inv()
                }
                // These two are properties, not constructor parameters, so they take no mask bit
                // and are applied to the result after construction.
                3 -> cachedCriterionProviderKeys = setAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "cachedCriterionProviderKeys", "cachedCriterionProviderKeys", reader)
                4 -> lastEvaluation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "lastEvaluation", "lastEvaluation", reader)
            }
        }
        reader.endObject()
        val result: TimeOfDayRangeFilter
        // All defaultable constructor parameters were read, so the regular constructor can be used
        if (mask == -8) {
            result = TimeOfDayRangeFilter(
                timeOfDayRange as TimeOfDayRange,
                filterType as String,
                criterionProviderKey as String
            )
        } else {
            // The reflective lookup is done once and kept in constructorRef; the extra Int
            // parameter carries the mask and the last one is the marker type.
            val localConstructor: Constructor<TimeOfDayRangeFilter> = constructorRef ?:
            TimeOfDayRangeFilter::class.java.getDeclaredConstructor(TimeOfDayRange::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // The trailing null fills the marker parameter, and any parameter still flagged in the
            // mask is replaced by its default inside the constructor.
            result = localConstructor.newInstance(
                timeOfDayRange,
                filterType,
                criterionProviderKey,
                mask,
                null
            )
        }
        // An absent key keeps whatever value the constructed object already holds.
        result.cachedCriterionProviderKeys = cachedCriterionProviderKeys ?: result.cachedCriterionProviderKeys
        result.lastEvaluation = lastEvaluation ?: result.lastEvaluation
        return result
    }

    override fun toJson(writer: JsonWriter, value_: TimeOfDayRangeFilter?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("timeOfDayRange")
        timeOfDayRangeAdapter.toJson(writer, value_.timeOfDayRange)
        writer.name("filterType")
        stringAdapter.toJson(writer, value_.filterType)
        writer.name("criterionProviderKey")
        stringAdapter.toJson(writer, value_.criterionProviderKey)
        writer.name("cachedCriterionProviderKeys")
        setAdapter.toJson(writer, value_.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        booleanAdapter.toJson(writer, value_.lastEvaluation)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TimeOfDayRangeFilter)"
}
