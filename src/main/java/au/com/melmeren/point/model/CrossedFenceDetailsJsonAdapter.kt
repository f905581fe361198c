/*
 * Converts CrossedFenceDetails to and from a JSON object keyed "location" and "crossTime", handing
 * each value to an adapter obtained from the Moshi instance at construction. Reading accepts the
 * keys in any order, skips unknown keys and fails when either field is absent or null; writing
 * emits both keys.
 */
package au.com.melmeren.point.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant

public class CrossedFenceDetailsJsonAdapter(moshi: Moshi) :
        JsonAdapter<CrossedFenceDetails>() {
  private val options: JsonReader.Options = JsonReader.Options.of("location", "crossTime")

  private val locationDetailsAdapter: JsonAdapter<LocationDetails> =
      moshi.adapter(LocationDetails::class.java, emptySet(), "location")

  private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
      emptySet(), "crossTime")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("CrossedFenceDetails").append(')') }

  override fun fromJson(reader: JsonReader): CrossedFenceDetails {
    var location: LocationDetails? = null
    var crossTime: Instant? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the position of the matching name in options, 0 for location and 1 for
      // crossTime, or -1 for any name not listed there.
      when (reader.selectName(options)) {
        0 -> location = locationDetailsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("location", "location", reader)
        1 -> crossTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("crossTime", "crossTime", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key seen twice keeps its last value; a key never seen leaves its variable null, which
    // raises a missing-property error here.
    return CrossedFenceDetails(
        location = location ?: throw Util.missingProperty("location", "location", reader),
        crossTime = crossTime ?: throw Util.missingProperty("crossTime", "crossTime",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CrossedFenceDetails?) {
    // A null top-level value is rejected; wrapping the adapter with nullSafe makes null write a
    // JSON null instead.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("location")
    locationDetailsAdapter.toJson(writer, value_.location)
    writer.name("crossTime")
    instantAdapter.toJson(writer, value_.crossTime)
    writer.endObject()
  }
}
