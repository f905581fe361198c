/*
 * Reads and writes Location JSON by hand. Names are matched by index, and a bitmask records which
 * fields appeared. The result is built through the public constructor when all three fields are
 * present. Otherwise it goes through the Kotlin defaults constructor, found once by reflection and
 * then cached. Both paths pass longitude through the constructor's reduction. Writing always emits
 * all three fields in a fixed order.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LocationJsonAdapter(moshi: Moshi) : JsonAdapter<Location>() {
    /**
     * The order here fixes the indices that selectName returns: latitude 0, longitude 1,
     * geometryType 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "latitude", "longitude",
        "geometryType")

    /**
     * One Double adapter serves both latitude and longitude.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(),
        "latitude")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "geometryType")

    /**
     * Volatile, so a constructor cached by one thread is seen by the others. Two threads racing
     * here only repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Location>? = null

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("Location").append(')')
    }

    override fun fromJson(reader: JsonReader): Location? {
        // Bits 0, 1 and 2 stand for latitude, longitude and geometryType. Each is cleared when its
        // field is read.
        var mask = -1
        // These placeholders reach the defaults constructor only for fields whose bit is still
        // set.
        var latitude: Double? = 0.0
        // The placeholders cannot be null, because the defaults constructor takes primitive
        // doubles and reflective newInstance cannot unbox a null.
        var longitude: Double? = 0.0
        // Null is allowed here because geometryType is an object parameter; when it is missing,
        // its default gives the point label.
        var geometryType: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    latitude = doubleAdapter.fromJson(reader)
                    if (latitude == null) {
                        // An explicit JSON null throws instead of falling back to the default.
                        throw Util.unexpectedNull("latitude", "latitude", reader)
                    }
                    // A repeated key is read again and overwrites the earlier value. Clearing an
                    // already-cleared bit changes nothing, so the last value wins.
                    mask = mask and 1.inv()
                }
                1 -> {
                    longitude = doubleAdapter.fromJson(reader)
                    if (longitude == null) {
                        throw Util.unexpectedNull("longitude", "longitude", reader)
                    }
                    mask = mask and 2.inv()
                }
                2 -> {
                    geometryType = stringAdapter.fromJson(reader)
                    if (geometryType == null) {
                        throw Util.unexpectedNull("geometryType", "geometryType", reader)
                    }
                    mask = mask and 4.inv()
                }
            }
        }
        // For an object with latitude 1.5 and geometryType point, the mask ends as -1 with bits 0
        // and 2 cleared, which is -6. The defaults path then runs and longitude takes 0.0. An
        // empty object leaves -1 and yields all defaults.
        reader.endObject()
        // -8 is -1 with bits 0 to 2 cleared, meaning all three fields were present.
        if (mask == -8) {
            // Longitude goes through the constructor, so the modulo-360 rule applies to parsed
            // values too.
            val longitudeType = longitude?.toDouble()
            // These !! cannot fail: a field's bit is cleared only after a non-null read, and this
            // branch needs all three bits cleared.
            return Location(
                latitude!!,
                longitudeType!!,
                geometryType!!
            )
        } else {
            // look up the synthetic defaults constructor once and cache it
            val localConstructor: Constructor<Location> = this.constructorRef
                ?: Location::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask selects which parameters take their declared defaults. The null is the
            // marker argument.
            return localConstructor.newInstance(
                latitude,
                longitude,
                geometryType,
                mask,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: Location?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("latitude")
        // Latitude is written as stored, with no reduction.
        doubleAdapter.toJson(writer, value_.latitude)
        writer.name("longitude")
        // The stored longitude is the reduced one, so 370 read in is written back as 10.
        doubleAdapter.toJson(writer, value_.longitude)
        writer.name("geometryType")
        stringAdapter.toJson(writer, value_.geometryType)
        writer.endObject()
    }
}
