/*
 * Converts RemoteDeviceDataLogEntry to and from a JSON object with Moshi. fromJson accepts keys in
 * any order. It matches each key against options by index, skips unknown ones and collects values
 * in local variables. It then builds the entry through the primary constructor, or, when some of
 * six tracked properties are absent, through Kotlin's synthetic default-argument constructor,
 * found by reflection and cached in constructorRef. toJson writes all fourteen properties under
 * the same key names that fromJson accepts, using three delegate adapters taken from the Moshi
 * instance once at construction.
 */
package au.com.melmeren.application.model.point

import au.com.melmeren.model.geo.Location

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor
import java.util.Date

/**
 * The Moshi instance must supply adapters for Date, String and Location; they are looked up once
 * when this adapter is created and then reused for every read and write.
 */
class RemoteDeviceDataLogEntryJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteDeviceDataLogEntry>() {

    /**
     * Key names in the order the when branches in fromJson expect: selectName returns the position
     * of the matched name, so inserting or reordering a name here shifts every case index and the
     * mask bit paired with it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "timeStamp",
        "osVersion",
        "sdkVersion",
        "geoLocation",
        "apiKey",
        "installationRef",
        "batteryStatus",
        "backLightStatus",
        "platform",
        "speed",
        "deviceType",
        "lastUpdateTime",
        "exceptionTraceLog",
        "state")

    /**
     * Shared by timeStamp and lastUpdateTime.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
        "timeStamp")

    /**
     * One String adapter serves all eleven String properties.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "osVersion")

    private val locationAdapter: JsonAdapter<Location> = moshi.adapter(Location::class.java,
        emptySet(), "geoLocation")

    @Volatile
    private var constructorRef: Constructor<RemoteDeviceDataLogEntry>? = null

    /**
     * 46 is the exact length of the result: 21 characters of prefix, 24 of the class name and one
     * closing parenthesis.
     */
    override fun toString(): String =
        buildString(46) {
            append("GeneratedJsonAdapter(").append("RemoteDeviceDataLogEntry").append(')')
        }

    /**
     * Absent keys are handled in two groups. For the six properties that clear a bit in mask0,
     * absence lets the constructor's default apply. For the other eight, absence throws via
     * missingProperty. An explicit JSON null for any known key throws via unexpectedNull, and a
     * repeated key overwrites the earlier value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): RemoteDeviceDataLogEntry {
        var timeStamp: Date? = null
        var osVersion: String? = null
        var sdkVersion: String? = null
        var localGeoLocation: Location? = null
        var apiKey: String? = null
        var installationRef: String? = null
        var batteryStatus: String? = null
        var backLightStatus: String? = null
        var platform: String? = null
        var speed: String? = null
        var deviceType: String? = null
        var lastUpdateTime: Date? = null
        var exceptionTraceLog: String? = null
        var state: String? = null
        // Every bit starts set, and reading a tracked property clears the bit at its constructor
        // parameter position (timeStamp 0, osVersion 1, sdkVersion 2, platform 8, lastUpdateTime
        // 11, state 13). A bit still set tells the synthetic constructor to use that parameter's
        // default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // -1 means the name is not in options; both the name and its whole value, nested or
            // not, are skipped so the reader stays positioned at the next key.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    timeStamp = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeStamp",
                        "timeStamp", reader)
                    // Bit 0 (value 1) pairs with timeStamp, the first constructor parameter.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    osVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osVersion",
                        "osVersion", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    sdkVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkVersion",
                        "sdkVersion", reader)
                    mask0 = mask0 and 4.inv()
                }
                // No mask bit here: geoLocation has no default, so its presence is checked only
                // after the loop.
                3 -> {
                    localGeoLocation = locationAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "geoLocation", "geoLocation", reader)
                }
                4 -> {
                    apiKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiKey", "apiKey",
                        reader)
                }
                5 -> {
                    installationRef = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "installationRef", "installationRef", reader)
                }
                6 -> {
                    batteryStatus = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "batteryStatus", "batteryStatus", reader)
                }
                7 -> {
                    backLightStatus = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "backLightStatus", "backLightStatus", reader)
                }
                8 -> {
                    platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
                        "platform", reader)
                    // 0x100 is bit 8, the position of platform among the constructor parameters.
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    speed = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("speed", "speed",
                        reader)
                }
                10 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
                        "deviceType", reader)
                }
                11 -> {
                    lastUpdateTime = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "lastUpdateTime", "lastUpdateTime", reader)
                    // 0x800 is bit 11, matching lastUpdateTime's position.
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    exceptionTraceLog = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "exceptionTraceLog", "exceptionTraceLog", reader)
                }
                13 -> {
                    state = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state", "state",
                        reader)
                    mask0 = mask0 and 0x2000.inv()
                }
            }
        }
        reader.endObject()
        // -10504 is -1 with 1+2+4+0x100+0x800+0x2000 = 10503 cleared, the value reached only when
        // all six tracked properties were read. The primary constructor can then be called
        // directly, and the casts of those six locals cannot fail because each was assigned a
        // non-null value.
        if (mask0 == -10504) {
            // All properties with default values were present
            return RemoteDeviceDataLogEntry(timeStamp as Date,
                osVersion as String,
                sdkVersion as String,
                localGeoLocation ?: throw Util.missingProperty("geoLocation", "geoLocation", reader),
                apiKey ?: throw Util.missingProperty("apiKey", "apiKey", reader),
                installationRef ?: throw Util.missingProperty("installationRef", "installationRef", reader),
                batteryStatus ?: throw Util.missingProperty("batteryStatus", "batteryStatus", reader),
                backLightStatus ?: throw Util.missingProperty("backLightStatus", "backLightStatus",
                    reader),
                platform as String,
                speed ?: throw Util.missingProperty("speed", "speed", reader),
                deviceType ?: throw Util.missingProperty("deviceType", "deviceType", reader),
                lastUpdateTime as Date,
                exceptionTraceLog ?: throw Util.missingProperty("exceptionTraceLog", "exceptionTraceLog",
                    reader),
                state as String)
        } else {
            // Some defaults are needed, so use the synthetic constructor with the mask
            val localConstructor: Constructor<RemoteDeviceDataLogEntry> = this.constructorRef
                ?: RemoteDeviceDataLogEntry::class.java.getDeclaredConstructor(Date::class.java,
                    String::class.java,
                    String::class.java,
                    Location::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Date::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Example: a payload without platform leaves bit 8 set, so mask0 is -10504 + 256 =
            // -10248, and the constructor substitutes platform's default while using every other
            // value. The trailing null fills the DEFAULT_CONSTRUCTOR_MARKER parameter. Required
            // properties are checked while the arguments are evaluated, so a missing one throws
            // before any object is built.
            return localConstructor.newInstance(timeStamp,
                osVersion,
                sdkVersion,
                localGeoLocation ?: throw Util.missingProperty("geoLocation", "geoLocation", reader),
                apiKey ?: throw Util.missingProperty("apiKey", "apiKey", reader),
                installationRef ?: throw Util.missingProperty("installationRef", "installationRef", reader),
                batteryStatus ?: throw Util.missingProperty("batteryStatus", "batteryStatus", reader),
                backLightStatus ?: throw Util.missingProperty("backLightStatus", "backLightStatus",
                    reader),
                platform,
                speed ?: throw Util.missingProperty("speed", "speed", reader),
                deviceType ?: throw Util.missingProperty("deviceType", "deviceType", reader),
                lastUpdateTime,
                exceptionTraceLog ?: throw Util.missingProperty("exceptionTraceLog", "exceptionTraceLog",
                    reader),
                state,
                mask0,
                null)
        }
    }

    /**
     * Writes all fourteen keys in the order of options, so output from here contains every tracked
     * key when it is read back.
     */
    override fun toJson(writer: JsonWriter, value_: RemoteDeviceDataLogEntry?) {
        if (value_ == null) {
            // A null entry is rejected rather than written as JSON null; wrapping this adapter
            // with nullSafe() is what permits null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // The key strings below must stay identical to those in options, or fromJson will skip
        // them as unknown names.
        writer.beginObject()
        writer.name("timeStamp")
        dateAdapter.toJson(writer, value_.timeStamp)

        writer.name("osVersion")
        stringAdapter.toJson(writer, value_.osVersion)

        writer.name("sdkVersion")
        stringAdapter.toJson(writer, value_.sdkVersion)

        writer.name("geoLocation")
        // The nested shape of geoLocation is decided by the Location adapter.
        locationAdapter.toJson(writer, value_.geoLocation)

        writer.name("apiKey")
        stringAdapter.toJson(writer, value_.apiKey)

        writer.name("installationRef")
        stringAdapter.toJson(writer, value_.installationRef)

        writer.name("batteryStatus")
        stringAdapter.toJson(writer, value_.batteryStatus)

        writer.name("backLightStatus")
        stringAdapter.toJson(writer, value_.backLightStatus)

        writer.name("platform")
        stringAdapter.toJson(writer, value_.platform)

        writer.name("speed")
        stringAdapter.toJson(writer, value_.speed)

        writer.name("deviceType")
        stringAdapter.toJson(writer, value_.deviceType)

        writer.name("lastUpdateTime")
        // lastUpdateTime goes through the same Date adapter that wrote timeStamp.
        dateAdapter.toJson(writer, value_.lastUpdateTime)

        writer.name("exceptionTraceLog")
        stringAdapter.toJson(writer, value_.exceptionTraceLog)

        writer.name("state")
        stringAdapter.toJson(writer, value_.state)

        writer.endObject()
    }
}
