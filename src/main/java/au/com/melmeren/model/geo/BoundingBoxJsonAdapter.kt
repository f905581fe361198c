/*
 * Reads and writes BoundingBox as a JSON object with only the northEast and southWest keys,
 * decoding each key through Moshi's Point adapter. Unknown keys are skipped, and a key that is
 * absent leaves that corner null in the resulting box. The derived edges and corners are never
 * written.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class BoundingBoxJsonAdapter(
  moshi: Moshi
) : JsonAdapter<BoundingBox>() {
  /**
   * selectName returns 0 for northEast, 1 for southWest and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("northEast", "southWest")

  private val pointAdapter: JsonAdapter<Point> = moshi.adapter<Point>(Point::class.java, emptySet(),
      "northEast")

  override fun toString(): String = "GeneratedJsonAdapter(BoundingBox)"

  override fun fromJson(reader: JsonReader): BoundingBox {
    var northEast: Point? = null
    var southWest: Point? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> northEast = pointAdapter.fromJson(reader)
        1 -> southWest = pointAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // No check is made that both corners were found; the derived accessors throw later when a
    // corner is null.
    return BoundingBox(
        northEast = northEast,
        southWest = southWest
    )
  }

  override fun toJson(writer: JsonWriter, value_: BoundingBox?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("northEast")
    pointAdapter.toJson(writer, value_.northEast)
    writer.name("southWest")
    pointAdapter.toJson(writer, value_.southWest)
    writer.endObject()
  }
}
