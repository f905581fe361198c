/*
 * Converts a BearingFilter to and from a JSON object with six keys, using one Moshi adapter for
 * each value type. Reading stores each recognised key in a local value and records in a bit mask
 * which of the four constructor parameters appeared. The mask then chooses between the plain
 * constructor and a reflective constructor that fills in defaults, which is looked up once and
 * cached. The last two keys are not constructor parameters, so they are assigned to the built
 * object afterwards. Writing always emits all six keys in one fixed order.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class BearingFilterJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<BearingFilter>() {
  /**
   * Each name's position here is the index that selectName returns, so the branches in fromJson
   * must follow this same order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("fromAngle", "toAngle",
      "filterType", "criterionProviderKey", "cachedCriterionProviderKeys", "lastEvaluation")
  
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "fromAngle")
  
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "filterType")
  
  private val stringSetAdapter: JsonAdapter<Set<String>> = moshi.adapter(Types.newParameterizedType(Set::class.java,
      String::class.java), emptySet(), "cachedCriterionProviderKeys")
  
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "lastEvaluation")
  
  @Volatile
  private var constructorRef: Constructor<BearingFilter>? = null
  
  override fun toString(): String = "GeneratedJsonAdapter(BearingFilter)"
  
  override fun fromJson(reader: JsonReader): BearingFilter {
    var fromAngle: Double? = 0.0
    var toAngle: Double? = 0.0
    var filterType: String? = null
    var criterionProviderKey: String? = null
    var cachedCriterionProviderKeys: Set<String>? = null
    var lastEvaluation: Boolean? = null
    // Starts with every bit set, and each constructor parameter that is read clears its bit
    // (fromAngle is bit 0, up to criterionProviderKey at bit 3). A bit that is still set means
    // that parameter takes its default.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for any known key throws instead of falling back to a default.
          fromAngle = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fromAngle",
              "fromAngle", reader)
          mask = mask and 0x00000001.inv()
        }
        1 -> {
          toAngle = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("toAngle", "toAngle",
              reader)
          mask = mask and 0x00000002.inv()
        }
        2 -> {
          filterType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filterType",
              "filterType", reader)
          mask = mask and 0x00000004.inv()
        }
        3 -> {
          criterionProviderKey = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("criterionProviderKey", "criterionProviderKey", reader)
          mask = mask and 0x00000008.inv()
        }
        // Keys 4 and 5 clear no mask bit because they are not constructor parameters.
        4 -> cachedCriterionProviderKeys = stringSetAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("cachedCriterionProviderKeys", "cachedCriterionProviderKeys",
                reader)
        5 -> lastEvaluation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastEvaluation",
            "lastEvaluation", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With all four keys present, bits 0-3 are cleared and the mask is 0xfffffff0. If only
    // fromAngle and filterType arrive, the mask is 0xfffffffa, bits 1 and 3 stay set, and the else
    // branch gives toAngle and criterionProviderKey their declared defaults.
    @Suppress("UNCHECKED_CAST")
    val result: BearingFilter = if (mask == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      BearingFilter(
        fromAngle = fromAngle!!,
        toAngle = toAngle!!,
        filterType = filterType as String,
        criterionProviderKey = criterionProviderKey as String
      )
    } else {
      // Some parameters were absent, let the synthetic constructor fill in their defaults
      val localConstructor: Constructor<BearingFilter> = this.constructorRef ?:
          BearingFilter::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
          Double::class.javaPrimitiveType, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Passing the mask makes the constructor ignore the placeholder values for absent parameters
      // and use their defaults instead.
      localConstructor.newInstance(
        fromAngle,
        toAngle,
        filterType,
        criterionProviderKey,
        mask,
        /* DefaultConstructorMarker */ null
      )
    }
    // If the key was absent, the value the constructor left in place is kept.
    result.cachedCriterionProviderKeys = cachedCriterionProviderKeys ?:
        result.cachedCriterionProviderKeys
    result.lastEvaluation = lastEvaluation ?: result.lastEvaluation
    return result
  }
  
  /**
   * A null value throws, so callers that need to write null must wrap this adapter with nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: BearingFilter?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fromAngle")
    doubleAdapter.toJson(writer, value_.fromAngle)
    writer.name("toAngle")
    doubleAdapter.toJson(writer, value_.toAngle)
    writer.name("filterType")
    stringAdapter.toJson(writer, value_.filterType)
    writer.name("criterionProviderKey")
    stringAdapter.toJson(writer, value_.criterionProviderKey)
    writer.name("cachedCriterionProviderKeys")
    stringSetAdapter.toJson(writer, value_.cachedCriterionProviderKeys)
    writer.name("lastEvaluation")
    booleanAdapter.toJson(writer, value_.lastEvaluation)
    writer.endObject()
  }
}
