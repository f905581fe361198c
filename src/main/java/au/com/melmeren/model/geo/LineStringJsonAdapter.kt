/*
 * Reads and writes a LineString as a JSON object whose only known key is "vertices". The list of
 * points goes through the Moshi adapter obtained for List<Point>. fromJson walks the object once,
 * keeps the last "vertices" value seen and skips every other key, then builds the LineString.
 * toJson writes that single key back.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * GENERATED
 */
class LineStringJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LineString>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "vertices")

    private val verticesAdapter: JsonAdapter<List<Point>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Point::class.java),
            emptySet(), "vertices")

    override fun toString(): String = buildString(32) {
            append("GeneratedJsonAdapter(").append("LineString").append(')') }

    override fun fromJson(reader: JsonReader): LineString {
        var vertices_: List<Point>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    vertices_ = verticesAdapter.fromJson(reader)
                    // A JSON null for the list is rejected here, before the missing-key check
                    // below is reached.
                    if (vertices_ == null) {
                        throw Util.unexpectedNull("vertices", "vertices", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Vertices has no default, so an object without the key, such as {}, throws instead of
        // giving an empty line.
        return LineString(
            vertices = vertices_ ?: throw Util.missingProperty("vertices", "vertices", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: LineString?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("vertices")
        verticesAdapter.toJson(writer, value_.vertices)
        writer.endObject()
    }
}
