/*
 * Reads and writes DeviceInfo as a JSON object with the keys os, osVersion and deviceType, and all
 * three values go through one String adapter. While reading, fromJson clears one mask bit for each
 * key it finds. If all three keys were seen, it calls the constructor directly. Otherwise it calls
 * the default-argument constructor through reflection, so the missing fields take their defaults.
 * That constructor is looked up once and kept in a volatile field that later calls share.
 */
package au.com.melmeren.point.net.engine.event

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JsonAdapter for [DeviceInfo].
 */
class DeviceInfoJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceInfo>() {
    /**
     * selectName returns indexes in this order: 0 for os, 1 for osVersion, 2 for deviceType, and
     * -1 for any other key.
     */
    private val options = JsonReader.Options.of("os",
            "osVersion",
            "deviceType")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "os")

    @Volatile
    private var constructorRef: Constructor<DeviceInfo>? = null

    override fun toString(): String = StringBuilder(32)
    .append("GeneratedJsonAdapter").append('(').append("DeviceInfo").append(')').toString()

    override fun fromJson(reader: JsonReader): DeviceInfo {
        reader.beginObject()
        var os: String? = null
        var osVersion: String? = null
        var deviceType: String? = null
        // Starts with every bit set, and bits 0, 1 and 2 are cleared once os, osVersion and
        // deviceType are read.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
            0 -> {
                // A JSON null for any key throws here rather than falling back to the default
                // value.
                os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "os", reader)
                mask0 = mask0 and 0xfffffffe.toInt()
            }
            1 -> {
                osVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osVersion",
                        "osVersion", reader)
                mask0 = mask0 and 0xfffffffd.toInt()
            }
            2 -> {
                deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
                        "deviceType", reader)
                mask0 = mask0 and 0xfffffffb.toInt()
            }
            -1 -> {
                // Unknown name, skip it.
                reader.skipName()
                reader.skipValue()
            }
            }
        }
        reader.endObject()
        // With all three keys read, -1 with bits 0 to 2 cleared equals 0xfffffff8. If osVersion is
        // absent, bit 1 stays set, the mask is 0xfffffffa and the reflective path runs.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters present, no need for reflection.
            return DeviceInfo(os!!,
                    osVersion!!,
                    deviceType!!)
        }
        // Concurrent first calls may each do the lookup, and the volatile write makes the stored
        // constructor visible to later calls.
        var localConstructorRef = constructorRef
        if (localConstructorRef == null) {
            // This constructor takes the three fields, then the mask that tells it which fields to
            // default, then a marker argument that is passed as null.
            localConstructorRef = DeviceInfo::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructorRef
        }
        val deviceInfo: DeviceInfo = localConstructorRef.newInstance(os,
                osVersion,
                deviceType,
                mask0,
                null)
        return deviceInfo
    }

    override fun toJson(writer: JsonWriter, value: DeviceInfo?) {
        if (value == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("os")
        stringAdapter.toJson(writer, value.os)
        writer.name("osVersion")
        stringAdapter.toJson(writer, value.osVersion)
        writer.name("deviceType")
        stringAdapter.toJson(writer, value.deviceType)
        writer.endObject()
    }
}
