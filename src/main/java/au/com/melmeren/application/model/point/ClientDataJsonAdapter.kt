/*
 * Converts ClientData to and from a JSON object for Moshi. fromJson matches each key against the
 * options list by index and keeps each value in a nullable local. It skips unknown keys and builds
 * ClientData only after the object closes, so a missing required key fails at that point. toJson
 * names all seven keys in the same order as options.
 */
package au.com.melmeren.application.model.point

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ClientDataJsonAdapter(moshi: Moshi) : JsonAdapter<ClientData>() {
    /**
     * Key order here sets the indexes that selectName returns in fromJson. Reordering it without
     * changing the when branches would put values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("installationRef",
            "locationMethod",
            "batteryStatus",
            "backLightStatus",
            "deviceType",
            "osVersion",
            "speed")
    /**
     * One adapter serves all five required String fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "installationRef")
    /**
     * Differs from stringAdapter only in use: fromJson accepts a null result from this one for
     * backLightStatus.
     */
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "backLightStatus")
    /**
     * Reads speed as a primitive float, which fromJson stores in a boxed Float local so that an
     * absent key can be detected.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
            emptySet(), "speed")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("ClientData").append(')')
    }

    /**
     * Locals start null so a key left out of the JSON can be told apart from one that is present.
     * A repeated key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): ClientData? {
        reader.beginObject()
        var installationRef: String? = null
        var locationMethod: String?  = null
        var batteryStatus: String? = null
        var backLightStatus: String? = null
        var deviceType: String? = null
        var osVersion: String? = null
        var speed: Float? = null
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for any other key. For example,
            // "speed" gives 6.
            when (reader.selectName(options)) {
                // A JSON null on a required field throws here at once, before the object has been
                // fully read.
                0 -> installationRef = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("installationRef", "installationRef", reader)
                1 -> locationMethod = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("locationMethod", "locationMethod", reader)
                2 -> batteryStatus = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("batteryStatus", "batteryStatus", reader)
                // backLightStatus is the only field that may stay null, whether it is sent as null
                // or left out.
                3 -> backLightStatus = nullableStringAdapter.fromJson(reader)
                4 -> deviceType = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("deviceType", "deviceType", reader)
                5 -> osVersion =  stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("osVersion", "osVersion", reader)
                6 -> speed =  floatAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("speed", "speed", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A required field never assigned in the loop throws missingProperty here. For example,
        // JSON without osVersion fails after endObject.
        return ClientData(
                installationRef = installationRef ?: throw
                Util.missingProperty("installationRef", "installationRef", reader),
                locationMethod = locationMethod ?: throw Util.missingProperty("locationMethod",
                "locationMethod", reader),
                batteryStatus = batteryStatus ?: throw Util.missingProperty("batteryStatus",
                "batteryStatus", reader),
                backLightStatus = backLightStatus,
                deviceType = deviceType ?: throw Util.missingProperty("deviceType", "deviceType",
                reader),
                osVersion = osVersion ?: throw Util.missingProperty("osVersion", "osVersion",
                reader),
                speed = speed ?: throw Util.missingProperty("speed", "speed", reader)
        )
    }

    /**
     * Rejects a null value instead of writing JSON null. Callers wanting null output must wrap
     * this adapter in nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: ClientData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("installationRef")
        stringAdapter.toJson(writer, value_.installationRef)
        writer.name("locationMethod")
        stringAdapter.toJson(writer, value_.locationMethod)
        writer.name("batteryStatus")
        stringAdapter.toJson(writer, value_.batteryStatus)
        writer.name("backLightStatus")
        nullableStringAdapter.toJson(writer, value_.backLightStatus)
        writer.name("deviceType")
        stringAdapter.toJson(writer, value_.deviceType)
        writer.name("osVersion")
        stringAdapter.toJson(writer, value_.osVersion)
        writer.name("speed")
        floatAdapter.toJson(writer, value_.speed)
        writer.endObject()
    }
}
