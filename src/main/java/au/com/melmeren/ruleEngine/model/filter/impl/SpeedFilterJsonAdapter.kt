/*
 * Converts a SpeedFilter to and from a JSON object with six keys. Four of them are constructor
 * arguments with defaults, and two are assigned after construction. fromJson clears one mask bit
 * for each constructor key it reads. When all four are present it calls the constructor directly;
 * otherwise it passes the mask to the Kotlin defaults constructor, which is reflected once and
 * cached, so missing keys take the class defaults. cachedCriterionProviderKeys and lastEvaluation
 * are then written onto the built object only when present.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SpeedFilterJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SpeedFilter>() {
    /**
     * The index order here decides the when branches in fromJson: 0 is maximumSpeed and 5 is
     * lastEvaluation.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("maximumSpeed", "minimumSpeed",
            "criterionProviderKey", "filterType", "cachedCriterionProviderKeys", "lastEvaluation")

    /**
     * This adapter serves both speed keys, just as stringAdapter serves both criterionProviderKey
     * and filterType.
     */
    private val doubleAdapter: JsonAdapter<Double> =
            moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "maximumSpeed")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "criterionProviderKey")

    private val setAdapter: JsonAdapter<Set<String>> =
            moshi.adapter(Types.newParameterizedType(Set::class.java, String::class.java),
                    emptySet(), "cachedCriterionProviderKeys")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "lastEvaluation")

    @Volatile
    private var constructorRef: Constructor<SpeedFilter>? = null

    /**
     * 33 is the exact length of the result: 21 characters of prefix, 11 of class name and 1
     * parenthesis.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("SpeedFilter").append(')')
    }

    override fun fromJson(reader: JsonReader): SpeedFilter {
        // The speeds start at 0.0 rather than null because newInstance cannot unbox null into a
        // primitive double parameter. When a speed key is absent, its mask bit stays set and the
        // constructor's own default replaces this value.
        var maximumSpeed: Double? = 0.0
        var minimumSpeed: Double? = 0.0
        var criterionProviderKey: String? = null
        var filterType: String? = null
        var cachedCriterionProviderKeys: Set<String>? = null
        var lastEvaluation: Boolean? = null
        // Bits 0 to 3 stand for maximumSpeed, minimumSpeed, criterionProviderKey and filterType. A
        // cleared bit means the value was read; a set bit asks the defaults constructor for the
        // default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    maximumSpeed = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("maximumSpeed", "maximumSpeed", reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    minimumSpeed = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("minimumSpeed", "minimumSpeed", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    criterionProviderKey = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("criterionProviderKey",
                            "criterionProviderKey", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    filterType = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("filterType", "filterType", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> cachedCriterionProviderKeys = setAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("cachedCriterionProviderKeys",
                                "cachedCriterionProviderKeys", reader)
                5 -> lastEvaluation = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("lastEvaluation", "lastEvaluation", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 has exactly the low four bits cleared, so all four values were read and the
        // !! operators cannot fail. For example, reading only maximumSpeed and filterType gives
        // 0xfffffff6. That takes the reflective path with minimumSpeed 0.0 and
        // criterionProviderKey taken from CriterionKeys.Speed.
        val result = if (mask == 0xfffffff0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            SpeedFilter(
                    maximumSpeed = maximumSpeed!!,
                    minimumSpeed = minimumSpeed!!,
                    criterionProviderKey = criterionProviderKey!!,
                    filterType = filterType!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<SpeedFilter> = this.constructorRef
                ?: SpeedFilter::class.java.getDeclaredConstructor(
                    Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType,
                        String::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Absent strings are passed as null, and their set bits make the constructor ignore
            // them. The trailing null fills the marker parameter.
            localConstructor.newInstance(
                    maximumSpeed,
                    minimumSpeed,
                    criterionProviderKey,
                    filterType,
                    mask,
                    null
            )
        }
        // These two keys are not constructor arguments, so they are applied afterwards. An absent
        // key keeps the value the object already holds, because an explicit null was rejected
        // while reading.
        result.cachedCriterionProviderKeys =
                cachedCriterionProviderKeys ?: result.cachedCriterionProviderKeys
        result.lastEvaluation = lastEvaluation ?: result.lastEvaluation
        return result
    }

    /**
     * Writes all six keys, so reading the output back clears all four mask bits and takes the
     * direct constructor path.
     */
    override fun toJson(writer: JsonWriter, value_: SpeedFilter?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("maximumSpeed")
        doubleAdapter.toJson(writer, value_.maximumSpeed)
        writer.name("minimumSpeed")
        doubleAdapter.toJson(writer, value_.minimumSpeed)
        writer.name("criterionProviderKey")
        stringAdapter.toJson(writer, value_.criterionProviderKey)
        writer.name("filterType")
        stringAdapter.toJson(writer, value_.filterType)
        writer.name("cachedCriterionProviderKeys")
        setAdapter.toJson(writer, value_.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        booleanAdapter.toJson(writer, value_.lastEvaluation)
        writer.endObject()
    }
}
