/*
 * Converts LocationDetails to and from a JSON object with Moshi. fromJson reads the eight named
 * fields in any order, requires longitude, latitude, horizontalAccuracy and time, and tracks in a
 * bitmask which of the four optional fields appeared. If all four did, it calls the ordinary
 * constructor; otherwise it calls the synthetic defaults constructor, which it looks up by
 * reflection once and keeps in constructorRef. toJson writes all eight fields in a fixed order
 * through the same delegate adapters.
 */
package au.com.melmeren.point.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant
import java.lang.reflect.Constructor

/**
 * Construction resolves every delegate adapter up front, so a Moshi instance with no Instant
 * adapter fails here rather than on the first read.
 */
class LocationDetailsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LocationDetails>() {

    /**
     * selectName returns a name's position in this list, so this order must match the branches in
     * fromJson: 0 is longitude, 4 is altitude and 7 is speed, and any other name gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("longitude", "latitude",
            "horizontalAccuracy", "time", "altitude", "verticalAccuracy", "bearing", "speed")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
            "longitude")

    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(),
            "horizontalAccuracy")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
            emptySet(), "time")

    /**
     * Boxed type, so a JSON null reads as null instead of failing.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "altitude")

    /**
     * Shared by verticalAccuracy, bearing and speed.
     */
    private val nullableFloatAdapter: JsonAdapter<Float?> =
            moshi.adapter(Float::class.javaObjectType, emptySet(), "verticalAccuracy")

    /**
     * 37 is the exact length of the text built: 21 + 15 + 1.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("LocationDetails").append(')')
    }

    override fun fromJson(reader: JsonReader): LocationDetails? {
        var longitude: Double? = null
        var latitude: Double? = null
        var horizontalAccuracy: Float? = null
        var time: Instant? = null
        var altitude: Double? = null
        var verticalAccuracy: Float? = null
        var bearing: Float? = null
        var speed: Float? = null
        // Starts with every bit set. Reading an optional field clears its bit (altitude 0x10,
        // verticalAccuracy 0x20, bearing 0x40, speed 0x80), and a bit still set tells the defaults
        // constructor to use that parameter's default. An explicit JSON null also clears the bit,
        // giving null rather than the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required field fails at once, and a repeated key keeps its
                // last value.
                0 -> longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "longitude", "longitude", reader)
                1 -> latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "latitude", "latitude", reader)
                2 -> horizontalAccuracy = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "horizontalAccuracy", "horizontalAccuracy", reader)
                3 -> time = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time",
                    "time", reader)
                4 -> {
                    altitude = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0010.inv()
                }
                5 -> {
                    verticalAccuracy = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0020.inv()
                }
                6 -> {
                    bearing = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0040.inv()
                }
                7 -> {
                    speed = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0080.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffff0f is -1 with bits 0x10 to 0x80 cleared, so all four optional fields appeared;
        // JSON with only altitude and speed leaves 0xffffff6f and takes the other branch.
        if (mask0 == 0xffffff0f.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return LocationDetails(
                longitude = longitude ?: throw Util.missingProperty("longitude", "longitude",
                reader),
                latitude = latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
                horizontalAccuracy = horizontalAccuracy ?: throw
                Util.missingProperty("horizontalAccuracy", "horizontalAccuracy", reader),
                time = time ?: throw Util.missingProperty("time", "time", reader),
                altitude = altitude,
                verticalAccuracy = verticalAccuracy,
                bearing = bearing,
                speed = speed
            )
        } else {
            // Some optional properties are absent: use the synthetic defaults constructor.
            @Suppress("DEPRECATION")
            val localConstructor: Constructor<LocationDetails> = this.constructorRef ?:
            LocationDetails::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType, Float::class.javaPrimitiveType, Instant::class.java,
                    Double::class.javaObjectType, Float::class.javaObjectType, Float::class.javaObjectType,
                    Float::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the parameter list looked up above: the eight fields, then mask0,
            // then null in the marker slot; an absent required field throws missingProperty.
            val result = localConstructor.newInstance(
                longitude ?: throw Util.missingProperty("longitude", "longitude", reader),
                latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
                horizontalAccuracy ?: throw Util.missingProperty("horizontalAccuracy",
                        "horizontalAccuracy", reader),
                time ?: throw Util.missingProperty("time", "time", reader),
                altitude,
                verticalAccuracy,
                bearing,
                speed,
                mask0,
                null
            )
            return result
        }
    }

    /**
     * Filled on the first read that lacks an optional field; if first reads race, each does the
     * lookup and the last write is kept.
     */
    @Volatile
    private var constructorRef: Constructor<LocationDetails>? = null

    /**
     * A null optional field goes through writer.nullValue; unless the writer serializes nulls,
     * Moshi then drops its name too, so the key is absent from the output.
     */
    override fun toJson(writer: JsonWriter, value_: LocationDetails?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("longitude")
        doubleAdapter.toJson(writer, value_.longitude)
        writer.name("latitude")
        doubleAdapter.toJson(writer, value_.latitude)
        writer.name("horizontalAccuracy")
        floatAdapter.toJson(writer, value_.horizontalAccuracy)
        writer.name("time")
        instantAdapter.toJson(writer, value_.time)
        writer.name("altitude")
        nullableDoubleAdapter.toJson(writer, value_.altitude)
        writer.name("verticalAccuracy")
        nullableFloatAdapter.toJson(writer, value_.verticalAccuracy)
        writer.name("bearing")
        nullableFloatAdapter.toJson(writer, value_.bearing)
        writer.name("speed")
        nullableFloatAdapter.toJson(writer, value_.speed)
        writer.endObject()
    }
}
