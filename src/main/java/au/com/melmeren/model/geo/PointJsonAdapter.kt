/*
 * Converts a Point to and from a JSON object holding "latitude" and "longitude" numbers, using one
 * shared Double adapter for both. Both constructor parameters have defaults, so fromJson records
 * in a bit mask which keys it saw. When either key is missing, it calls the Kotlin
 * default-argument constructor by reflection so the absent coordinate falls back to 0.0. toJson
 * always writes both keys.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * GENERATED
 */
class PointJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Point>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "latitude",
            "longitude")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
            emptySet(), "latitude")

    @Volatile
    private var constructorRef: Constructor<Point>? = null

    override fun toString(): String = buildString(27) {
            append("GeneratedJsonAdapter(").append("Point").append(')') }

    override fun fromJson(reader: JsonReader): Point {
        var latitude_: Double? = 0.0
        var longitude_: Double? = 0.0
        // Bit 0 stands for latitude and bit 1 for longitude; a set bit means that parameter was
        // not read and its default applies.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    latitude_ = doubleAdapter.fromJson(reader)
                    if (latitude_ == null) {
                        throw Util.unexpectedNull("latitude", "latitude", reader)
                    }
                    // Clearing bit 0 marks latitude as supplied; a repeated key just overwrites
                    // the earlier value.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    longitude_ = doubleAdapter.fromJson(reader)
                    if (longitude_ == null) {
                        throw Util.unexpectedNull("longitude", "longitude", reader)
                    }
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both bits cleared leaves 0xfffffffc, as after {"latitude":1.5,"longitude":2.0}.
        // {"latitude":1.5} leaves 0xfffffffe and takes the reflective path, giving longitude 0.0.
        if (mask0 == 0xfffffffc.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return Point(
                latitude = latitude_!!,
                longitude = longitude_!!
            )
        } else {
            // Reflectively invoke the synthetic constructor chosen by moshi
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<Point>? = this.constructorRef
            // The constructor lookup happens on first need and is cached in the volatile field, so
            // later calls reuse it.
            if (localConstructor == null) {
                localConstructor = Point::class.java.getDeclaredConstructor(Double::class.java,
                        Double::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            return localConstructor.newInstance(
                latitude_,
                longitude_,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Point?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("latitude")
        doubleAdapter.toJson(writer, value_.latitude)
        writer.name("longitude")
        doubleAdapter.toJson(writer, value_.longitude)
        writer.endObject()
    }
}
