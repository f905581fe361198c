/*
 * Converts a CalendarDateRangeFilter to and from a JSON object with five keys: the range,
 * filterType, criterionProviderKey, cachedCriterionProviderKeys and lastEvaluation. fromJson reads
 * the keys in any order and skips unknown ones. It tracks in a bit mask which of the three
 * constructor parameters were present, then builds the filter either directly or through a cached
 * reflective constructor that supplies defaults. The two trailing keys are set on the result after
 * construction. toJson writes all five keys in a fixed order.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import au.com.melmeren.schedule.model.range.CalendarDateRange

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class CalendarDateRangeFilterJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CalendarDateRangeFilter>() {
  /**
   * The index of each name in this list must match the branch numbers in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("calendarDateRange",
      "filterType", "criterionProviderKey", "cachedCriterionProviderKeys", "lastEvaluation")
  
  private val rangeAdapter: JsonAdapter<CalendarDateRange> =
      moshi.adapter(CalendarDateRange::class.java, emptySet(), "calendarDateRange")
  
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "filterType")
  
  private val stringSetAdapter: JsonAdapter<Set<String>> =
      moshi.adapter(Types.newParameterizedType(Set::class.java, String::class.java), emptySet(),
      "cachedCriterionProviderKeys")
  
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "lastEvaluation")
  
  @Volatile
  private var constructorRef: Constructor<CalendarDateRangeFilter>? = null
  
  public override fun toString(): String = "GeneratedJsonAdapter(CalendarDateRangeFilter)"
  
  public override fun fromJson(reader: JsonReader): CalendarDateRangeFilter {
    var calendarDateRange: CalendarDateRange? = null
    var filterType: String? = null
    var criterionProviderKey: String? = null
    var cachedCriterionProviderKeys: Set<String>? = null
    var lastEvaluation: Boolean? = null
    // All bits start set, and reading calendarDateRange, filterType or criterionProviderKey clears
    // bit 0, 1 or 2. A bit left set marks a parameter that needs its default.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null for a known key throws instead of using the default.
          calendarDateRange = rangeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("calendarDateRange",
              "calendarDateRange", reader)
          mask = mask and 0x00000001.inv()
        }
        1 -> {
          filterType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filterType",
              "filterType", reader)
          mask = mask and 0x00000002.inv()
        }
        2 -> {
          criterionProviderKey = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("criterionProviderKey", "criterionProviderKey", reader)
          mask = mask and 0x00000004.inv()
        }
        // These two keys change no mask bit because the constructor does not take them.
        3 -> cachedCriterionProviderKeys = stringSetAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("cachedCriterionProviderKeys", "cachedCriterionProviderKeys",
                reader)
        4 -> lastEvaluation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastEvaluation",
            "lastEvaluation", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // When all three parameters were read, the mask is 0xfffffff8. If only calendarDateRange is
    // present, the mask is 0xfffffffe, bits 1 and 2 remain set, and the reflective path gives
    // filterType and criterionProviderKey their defaults.
    @Suppress("UNCHECKED_CAST")
    val result: CalendarDateRangeFilter = if (mask == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      CalendarDateRangeFilter(
        calendarDateRange = calendarDateRange as CalendarDateRange,
        filterType = filterType as String,
        criterionProviderKey = criterionProviderKey as String
      )
    } else {
      // Some parameters were absent, let the synthetic constructor fill in their defaults
      val localConstructor: Constructor<CalendarDateRangeFilter> = this.constructorRef ?:
          CalendarDateRangeFilter::class.java.getDeclaredConstructor(CalendarDateRange::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // For parameters whose bit is set, the null placeholders passed here are replaced by the
      // declared defaults.
      localConstructor.newInstance(
        calendarDateRange,
        filterType,
        criterionProviderKey,
        mask,
        /* DefaultConstructorMarker */ null
      )
    }
    // If the key did not appear, the property keeps the value it received during construction.
    result.cachedCriterionProviderKeys = cachedCriterionProviderKeys ?:
        result.cachedCriterionProviderKeys
    result.lastEvaluation = lastEvaluation ?: result.lastEvaluation
    return result
  }
  
  /**
   * Rejects null with an exception, since this adapter only writes non-null filters unless wrapped
   * with nullSafe.
   */
  public override fun toJson(writer: JsonWriter, value_: CalendarDateRangeFilter?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("calendarDateRange")
    rangeAdapter.toJson(writer, value_.calendarDateRange)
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
