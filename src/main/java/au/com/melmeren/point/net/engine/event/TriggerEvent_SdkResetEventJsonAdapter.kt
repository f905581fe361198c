/*
 * Serializes TriggerEvent.SdkResetEvent to and from JSON objects keyed applicationState, eventTime
 * and localEventTime, passing each value through its own Moshi adapter. On read, unknown keys are
 * skipped and explicit nulls throw. applicationState is required, while an absent eventTime or
 * localEventTime is filled from the class defaults by a reflective constructor that is kept in
 * constructorRef after first use.
 */
package au.com.melmeren.point.net.engine.event

import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.threeten.bp.Instant

internal class TriggerEvent_SdkResetEventJsonAdapter(moshi: Moshi) :
        JsonAdapter<TriggerEvent.SdkResetEvent>() {
    /**
     * The index order must stay aligned with the when branches and the mask bits in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("applicationState", "eventTime",
            "localEventTime")

    private val appStateAdapter: JsonAdapter<AppState> =
            moshi.adapter(AppState::class.java, emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<Instant> =
            moshi.adapter(Instant::class.java, emptySet(), "eventTime")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "localEventTime")

    /**
     * This stays null until a read with a missing optional key performs the reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<TriggerEvent.SdkResetEvent>? = null

    override fun toString(): String {
        // The length of 48 is 21, plus 26 for the class name, plus 1.
        return buildString(48) {
            append("GeneratedJsonAdapter(").append("TriggerEvent.SdkResetEvent")
            append(')')
        }
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.SdkResetEvent {
        reader.beginObject()
        var localEventTime: String? = null
        var applicationState: AppState? = null
        var eventTime: Instant? = null
        // Bit 1 stands for eventTime and bit 2 for localEventTime, and each is cleared on read.
        // With neither key present the mask stays -1 and both are defaulted.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> applicationState = appStateAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("applicationState", "applicationState", reader)
                1 -> {
                    eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime",
                            "eventTime", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    // An explicit null throws unexpectedNull instead of falling back to the
                    // default.
                    localEventTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localEventTime",
                            "localEventTime", reader)
                    mask0 = mask0 and 4.inv()
                }
            }
        }
        reader.endObject()
        // Only -7 means both bits were cleared; any other value takes the defaulting path.
        return if (mask0 == -7) {
            TriggerEvent.SdkResetEvent(
                    applicationState = applicationState ?: throw Util.missingProperty("applicationState",
                            "applicationState", reader),
                    eventTime = eventTime as Instant,
                    localEventTime = localEventTime as String
            )
        } else {
            // The parameter list matches Kotlin's default-argument constructor: the three
            // properties, an Int mask and a marker type, which is passed null at the call.
            val localConstructor: Constructor<TriggerEvent.SdkResetEvent> = this.constructorRef ?:
                    TriggerEvent.SdkResetEvent::class.java.getDeclaredConstructor(
                            AppState::class.java,
                            Instant::class.java,
                            String::class.java,
                            Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER
                            ).also { this.constructorRef = it }
            // applicationState is checked before the call, so a missing value throws
            // missingProperty even when defaults apply.
            localConstructor.newInstance(applicationState ?: throw Util.missingProperty("applicationState",
                    "applicationState", reader), eventTime, localEventTime, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: TriggerEvent.SdkResetEvent?) {
        // Null is refused rather than written as a JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("applicationState")
        appStateAdapter.toJson(writer, value_.applicationState)
        writer.name("eventTime")
        instantAdapter.toJson(writer, value_.eventTime)
        writer.name("localEventTime")
        stringAdapter.toJson(writer, value_.localEventTime)
        writer.endObject()
    }
}
