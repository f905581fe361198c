/*
 * Reads and writes a Destination as a JSON object with the keys name, address, destinationId and
 * location. The fromJson method gathers each key into a local variable as it streams through the
 * object and builds the Destination only after the object is closed. The name, destinationId and
 * location keys are required, while address may be absent. toJson writes the same four keys in a
 * fixed order.
 */
package au.com.melmeren.ruleEngine.model.rule

import au.com.melmeren.model.geo.Point
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DestinationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Destination>() {
  /**
   * The index of each key here is the number selectName returns, so the branches 0 to 3 in
   * fromJson depend on this exact order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "address",
      "destinationId", "location")

  /**
   * Shared by name and destinationId, since both are non-null strings.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "name")

  /**
   * Nullable, so a null result for address is stored as is instead of being rejected.
   */
  private val addressAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, setOf(),
      "address")

  private val locationAdapter: JsonAdapter<Point> = moshi.adapter(Point::class.java, setOf(),
      "location")

  override fun toString(): String = "GeneratedJsonAdapter(Destination)"

  override fun fromJson(reader: JsonReader): Destination {
    var name: String? = null
    var address: String? = null
    var destinationId: String? = null
    var location: Point? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null for a required key fails at once with unexpectedNull, while a key that
        // never appears is caught only after the loop.
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> address = addressAdapter.fromJson(reader)
        2 -> destinationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "destinationId", "destinationId", reader)
        3 -> location = locationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("location",
            "location", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absence is checked after the whole object is read, so {"name":"A","location":{...}} fails
    // here with missingProperty for destinationId.
    return Destination(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        address = address,
        destinationId = destinationId ?: throw Util.missingProperty("destinationId",
            "destinationId", reader),
        location = location ?: throw Util.missingProperty("location", "location", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Destination?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("address")
    addressAdapter.toJson(writer, value_.address)
    writer.name("destinationId")
    stringAdapter.toJson(writer, value_.destinationId)
    writer.name("location")
    locationAdapter.toJson(writer, value_.location)
    writer.endObject()
  }
}
