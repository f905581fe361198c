/*
 * Reads and writes a Circle as a JSON object with "center" and "radius" fields, handing each field
 * to an adapter taken from Moshi. While reading, a bit mask records which fields were present.
 * When both were, the public constructor is called; otherwise a reflected defaults constructor
 * fills in the absent ones. Unknown names are skipped, and an explicit null for either field
 * throws.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CircleJsonAdapter(moshi: Moshi) : JsonAdapter<Circle>() {
    private val options: JsonReader.Options = JsonReader.Options.of("center", "radius")
    private val centerAdapter: JsonAdapter<Point> = moshi.adapter(Point::class.java, emptySet(), "center")
    private val radiusAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "radius")

    @Volatile
    private var constructorRef: Constructor<Circle>? = null

    override fun fromJson(reader: JsonReader):Circle? {
        // Every bit starts set. Bit 0 is cleared when center is read and bit 1 when radius is
        // read, so having both leaves -4 (binary ...11111100).
        var mask = -1
        var center: Point? = null
        var radius: Double? = 0.0

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    center = centerAdapter.fromJson(reader)
                    if (center == null) {
                        throw Util.unexpectedNull("center", "center", reader)
                    }
                    mask = mask and 1.inv()
                }
                1 -> {
                    radius = radiusAdapter.fromJson(reader)
                    if (radius == null) {
                        throw Util.unexpectedNull("radius", "radius", reader)
                    }
                    mask = mask and 2.inv()
                }
            }
        }
        reader.endObject()
        // Example: if only radius is present, mask = -1 and ~2 = -3, so the else branch passes
        // that mask and the constructor substitutes the default Point(0.0, 0.0) for center.
        if (mask == -4) {
            val radiusType = radius?.toDouble()
            return Circle(
                center!!,
                radiusType!!
            )
        } else {
            // look up the synthetic defaults constructor once and cache it
            val localConstructor: Constructor<Circle> = this.constructorRef
                ?: Circle::class.java.getDeclaredConstructor(Point::class.java, Double::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                center,
                radius,
                mask,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: Circle?) {
        // Null values are rejected here rather than written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("center")
        centerAdapter.toJson(writer, value_.center)
        writer.name("radius")
        radiusAdapter.toJson(writer, value_.radius)
        writer.endObject()
    }

    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Circle").append(')')
    }
}
