/*
 * Reads and writes a RuleSet as a JSON object keyed rules, validDateRange, validArea, id and
 * creationTime, passing each value to an adapter from the given Moshi instance. fromJson accepts
 * the keys in any order and records in a bit mask which ones arrived. When all five came, it calls
 * the RuleSet constructor directly; otherwise it calls a cached reflective constructor that takes
 * the mask. toJson writes all five keys in a fixed order.
 */
package au.com.melmeren.ruleEngine.model.rule

import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.schedule.model.range.DateRange

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor
import java.util.Date

class RuleSetJsonAdapter(moshi: Moshi) : JsonAdapter<RuleSet>() {
    /**
     * selectName returns the index of a name in this list, and the when branches in fromJson rely
     * on those indexes.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("rules", "validDateRange",
            "validArea", "id", "creationTime")

    private val rulesAdapter: JsonAdapter<Set<Rule>> =
            moshi.adapter(Types.newParameterizedType(Set::class.java, Rule::class.java), emptySet(),
                    "rules")

    private val dateRangeAdapter: JsonAdapter<DateRange> =
            moshi.adapter(DateRange::class.java, emptySet(), "validDateRange")

    private val geometryAdapter: JsonAdapter<Geometry> =
            moshi.adapter(Geometry::class.java, emptySet(), "validArea")

    private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")
    
    private val creationTimeAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java,
            emptySet(), "creationTime")
    
    /**
     * Looked up on the first read that lacks a key and reused afterwards; Volatile makes the
     * stored constructor visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<RuleSet>? = null

    override fun fromJson(reader: JsonReader): RuleSet {
        var rules: Set<Rule>? = null
        var validDateRange: DateRange? = null
        var validArea: Geometry? = null
        var id: String? = null
        var creationTime: Date? = null

        // Bit 0 is rules, bit 1 validDateRange, bit 2 validArea, bit 3 id and bit 4 creationTime,
        // matching the constructor parameter order; a bit is cleared once its key is read, and all
        // higher bits stay set.
        var mask = 0xFFFFFFFF.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is read again and its later value wins; -1 is returned for any name
            // not in options.
            when (reader.selectName(options)) {
                0 -> {
                    rules = rulesAdapter.fromJson(reader)
                    if (rules == null) {
                        throw Util.unexpectedNull(
                                "rules", "rules", reader)
                    } else {
                        mask = mask and 0xFFFFFFFE.toInt()
                    }
                }
                1 -> {
                    validDateRange = dateRangeAdapter.fromJson(reader)
                    if (validDateRange == null) {
                        throw Util.unexpectedNull("validDateRange",
                                "validDateRange", reader)
                    } else {
                        mask = mask and 0xFFFFFFFD.toInt()
                    }
                }
                2 -> {
                    validArea = geometryAdapter.fromJson(reader)
                    // A JSON null is accepted here and still clears the bit, so validArea can
                    // reach the constructor as null.
                    mask = mask and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    id = idAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id",
                                "id", reader)
                    } else {
                        mask = mask and 0xFFFFFFF7.toInt()
                    }
                }
                4 -> {
                    creationTime = creationTimeAdapter.fromJson(reader)
                    if (creationTime == null) {
                        throw Util.unexpectedNull("creationTime",
                                "creationTime", reader)
                    } else {
                        mask = mask and 0xFFFFFFEF.toInt()
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All five properties were present, so the primary constructor can be used directly
        if (mask == 0xFFFFFFE0.toInt()) {
            // The !! assertions hold because each non-null property clears its bit only after its
            // null check has passed.
            return RuleSet(rules!!, validDateRange!!, validArea, id!!, creationTime!!)
        } else {
            // In Kotlin's synthetic default-argument constructor, a set bit means that parameter's
            // default replaces the value passed, and the trailing marker argument is given null.
            // Example: reading only rules and id leaves mask 0xFFFFFFF6, with bits 1, 2 and 4
            // still set.
            val localConstructor: Constructor<RuleSet> = this.constructorRef ?: RuleSet::class.java.getDeclaredConstructor(
                    Set::class.java, /* rules */
                    DateRange::class.java, /* validDateRange */
                    Geometry::class.java, /* validArea */
                    String::class.java, /* id */
                    Date::class.java, /* creationTime */
                    Int::class.javaPrimitiveType, /* mask0 */
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                    rules,
                    validDateRange,
                    validArea,
                    id,
                    creationTime,
                    mask,
                    null)
        }
    }


    override fun toJson(writer: JsonWriter, value: RuleSet?) {
       // Null is refused rather than written as JSON null; the adapter must be wrapped with
       // nullSafe() for that.
       if (value == null) {
           throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
       }
        writer.beginObject()
        writer.name("rules")
        rulesAdapter.toJson(writer, value.rules)
        writer.name("validDateRange")
        dateRangeAdapter.toJson(writer, value.validDateRange)
        writer.name("validArea")
        geometryAdapter.toJson(writer, value.validArea)
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.name("creationTime")
        creationTimeAdapter.toJson(writer, value.creationTime)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(RuleSet)"
    }
}
