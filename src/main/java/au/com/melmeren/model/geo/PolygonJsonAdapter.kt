/*
 * Turns a Polygon into a JSON object holding only "vertices" and back, using a Moshi adapter for
 * List<Point>. latLongPairs is never read or written, so on reading it always takes its
 * constructor default. fromJson tracks in a mask whether vertices was seen, then picks either the
 * plain constructor or the reflective default-argument one.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * GENERATED
 */
class PolygonJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Polygon>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "vertices")

    private val verticesAdapter: JsonAdapter<List<Point>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Point::class.java),
            emptySet(), "vertices")

    @Volatile
    private var constructorRef: Constructor<Polygon>? = null

    override fun toString(): String = buildString(29) {
            append("GeneratedJsonAdapter(").append("Polygon").append(')') }

    override fun fromJson(reader: JsonReader): Polygon {
        var vertices_: List<Point>? = null
        // Bit 0 covers vertices and bit 1 covers latLongPairs; bit 1 is never cleared, since no
        // JSON key maps to it.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    vertices_ = verticesAdapter.fromJson(reader)
                    if (vertices_ == null) {
                        throw Util.unexpectedNull("vertices", "vertices", reader)
                    }
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With vertices present the mask is 0xfffffffe, and only latLongPairs needs its default,
        // which the ordinary call supplies.
        if (mask0 == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return Polygon(
                vertices = vertices_ as MutableList<Point>
            )
        } else {
            // Reflectively invoke the synthetic constructor chosen by moshi
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<Polygon>? = this.constructorRef
            // Reached only when the object has no "vertices" key, as in {}. The mask stays -1, so
            // both parameters get defaults: an empty mutable list and an empty array.
            if (localConstructor == null) {
                localConstructor = Polygon::class.java.getDeclaredConstructor(List::class.java,
                        DoubleArray::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // The null passed for latLongPairs is ignored because its mask bit is set.
            return localConstructor.newInstance(
                vertices_,
                null,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Polygon?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("vertices")
        verticesAdapter.toJson(writer, value_.vertices)
        writer.endObject()
    }
}
