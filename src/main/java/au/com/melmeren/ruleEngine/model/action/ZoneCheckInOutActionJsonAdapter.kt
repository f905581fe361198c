/*
 * Reads and writes ZoneCheckInOutAction as a JSON object with Moshi. fromJson matches each key
 * against a fixed options table, reads values through three shared type adapters, and records in a
 * bit mask which defaulted constructor parameters were seen. When every defaulted parameter was
 * present it calls the plain constructor; otherwise it calls the Kotlin defaults constructor
 * through reflection, passing the mask so the class fills in the missing defaults. toJson writes
 * all seven fields back in the same order as the options table.
 */
package au.com.melmeren.ruleEngine.model.action

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ZoneCheckInOutActionJsonAdapter(moshi: Moshi) : JsonAdapter<ZoneCheckInOutAction>() {
    /**
     * The index of each name in this list is what selectName returns, so the when branches 0 to 6
     * below must keep this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("checkOut", "notifyApplication", "suppressionSeconds", "zoneId", "zoneName", "zoneDescription", "actionType")
    /**
     * One adapter per Java type is reused for every field of that type, and each field still
     * rejects a JSON null below.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "checkOut")
    private val nullableDoubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "suppressionSeconds")
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "zoneId")

    /**
     * Looked up on the first fromJson call that needs the defaults constructor and reused
     * afterwards; volatile makes the stored value visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<ZoneCheckInOutAction>? = null

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("ZoneCheckInOutAction").append(')')
    }

    override fun fromJson(reader: JsonReader): ZoneCheckInOutAction {
        reader.beginObject()
        var checkOut: Boolean? = null
        var notifyApplication: Boolean? = null
        // Starts at 0.0, but unless the key is read its mask bit stays set, so the class default
        // replaces this value.
        var suppressionSeconds: Double? = 0.0
        var zoneId: String? = null
        var zoneName: String? = null
        var zoneDescription: String? = null
        var actionType: String? = null
        // A cleared bit marks a parameter with a default value that was read from JSON
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values rather than failing the
                    // read.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for a present key throws at once, while an absent key is only
                // reported after the object has ended.
                0 -> checkOut = nullableBooleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("checkOut", "checkOut", reader)
                1 -> notifyApplication = nullableBooleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("notifyApplication", "notifyApplication", reader)
                2 -> {
                    suppressionSeconds = nullableDoubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("suppressionSeconds", "suppressionSeconds", reader)
                    // Clears bit 2, the parameter position of suppressionSeconds, to mark it as
                    // supplied.
                    mask = mask and 0x4.inv()
                }
                3 -> zoneId = nullableStringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("zoneId", "zoneId", reader)
                4 -> zoneName = nullableStringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("zoneName", "zoneName", reader)
                5 -> zoneDescription = nullableStringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("zoneDescription", "zoneDescription", reader)
                6 -> {
                    actionType = nullableStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("actionType", "actionType", reader)
                    // Clears bit 6, the parameter position of actionType.
                    mask = mask and 0x40.inv()
                }
            }
        }
        reader.endObject()
        // -69 is -1 with bits 0x4 and 0x40 cleared (-1 - 68), meaning both defaulted parameters
        // were read, so the plain constructor can be used and the non-null assertion and cast
        // below hold.
        if (mask == -69) {
            val localCheckOut = checkOut ?: throw Util.missingProperty("checkOut", "checkOut", reader)
            val localNotifyApplication = notifyApplication  ?: throw Util.missingProperty("notifyApplication", "notifyApplication", reader)
            val localSuppressionSeconds = suppressionSeconds!!
            val localZoneId = zoneId  ?: throw Util.missingProperty("zoneId", "zoneId", reader)
            val localZoneName = zoneName  ?: throw Util.missingProperty("zoneName", "zoneName", reader)
            val localZoneDescription = zoneDescription  ?: throw Util.missingProperty("zoneDescription", "zoneDescription", reader)
            return ZoneCheckInOutAction(localCheckOut, localNotifyApplication, localSuppressionSeconds, localZoneId, localZoneName, localZoneDescription, actionType as String)
        }
        // Parameter types must match exactly: the seven properties, then the Int mask and the
        // marker type that together identify the defaults constructor.
        val localConstructor: Constructor<ZoneCheckInOutAction> = this.constructorRef
            ?: ZoneCheckInOutAction::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Double::class.javaPrimitiveType,
                String::class.java, String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        val localCheckOut = checkOut ?: throw Util.missingProperty("checkOut", "checkOut", reader)
        val localNotifyApplication = notifyApplication  ?: throw Util.missingProperty("notifyApplication", "notifyApplication", reader)
        val localZoneId = zoneId  ?: throw Util.missingProperty("zoneId", "zoneId", reader)
        val localZoneName = zoneName  ?: throw Util.missingProperty("zoneName", "zoneName", reader)
        val localZoneDescription = zoneDescription  ?: throw Util.missingProperty("zoneDescription", "zoneDescription", reader)
        // For each set mask bit the constructor uses the default instead of the passed argument,
        // so actionType may be null here when its key was absent.
        return localConstructor.newInstance(
            localCheckOut, localNotifyApplication, suppressionSeconds, localZoneId, localZoneName,
            localZoneDescription, actionType, mask, null
        )
    }

    override fun toJson(writer: JsonWriter, value_: ZoneCheckInOutAction?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is always written, in the same order as the options table.
        writer.beginObject()
        writer.name("checkOut")
        nullableBooleanAdapter.toJson(writer, value_.checkOut)
        writer.name("notifyApplication")
        nullableBooleanAdapter.toJson(writer, value_.notifyApplication)
        writer.name("suppressionSeconds")
        nullableDoubleAdapter.toJson(writer, value_.suppressionSeconds)
        writer.name("zoneId")
        nullableStringAdapter.toJson(writer, value_.zoneId)
        writer.name("zoneName")
        nullableStringAdapter.toJson(writer, value_.zoneName)
        writer.name("zoneDescription")
        nullableStringAdapter.toJson(writer, value_.zoneDescription)
        writer.name("actionType")
        nullableStringAdapter.toJson(writer, value_.actionType)
        writer.endObject()
    }
}
