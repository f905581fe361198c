/*
 * Moshi adapter that reads and writes ApplicationNotificationAction as a JSON object with
 * customData and actionType keys. fromJson marks each key it reads in a bit mask, then calls the
 * constructor directly when both appeared, or else the reflective defaults constructor so Kotlin
 * fills in the missing default. toJson always writes both keys.
 */
package au.com.melmeren.ruleEngine.model.action

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ApplicationNotificationActionJsonAdapter(moshi: Moshi) :
        JsonAdapter<ApplicationNotificationAction>() {
    /**
     * The order here fixes what selectName returns: 0 for customData, 1 for actionType, -1 for any
     * other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("customData", "actionType")

    private val customDataAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            String::class.java), emptySet(), "customData")

    private val actionTypeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "actionType")

    /**
     * Looked up once, on first need; Volatile so other threads see the stored value, and a race
     * only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ApplicationNotificationAction>? = null

    override fun toString(): String = ("GeneratedJsonAdapter(ApplicationNotificationAction)")

    override fun fromJson(reader: JsonReader): ApplicationNotificationAction {
        var customData: Map<String, String>? = null
        var actionType: String? = null
        // Starts with all bits set; reading customData clears bit 0 and actionType clears bit 1,
        // so reading only customData leaves 0xfffffffe.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws instead of being stored.
                    customData =
                        customDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("customData", "customData", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    actionType =
                        actionTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("actionType", "actionType", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Matches only when both low bits were cleared, meaning both keys appeared, so the !!
        // below cannot fail.
        if (mask0 == 0xfffffffc.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return ApplicationNotificationAction(
                        customData = customData!!,
                        actionType = actionType!!)
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<ApplicationNotificationAction> =
                    this.constructorRef ?:
                    ApplicationNotificationAction::class.java.getDeclaredConstructor(Map::class.java,
                    String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // A bit still set in the mask makes that parameter take its default; the trailing null
            // fills the marker parameter.
            return localConstructor.newInstance(customData, actionType, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ApplicationNotificationAction?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("customData")
        customDataAdapter.toJson(writer, value_.customData)
        writer.name("actionType")
        actionTypeAdapter.toJson(writer, value_.actionType)
        writer.endObject()
    }
}
