/*
 * Maps TriggerEvent.GeoTriggerStopEvent to and from a JSON object with the keys applicationState,
 * eventTime and localEventTime, handing each value to a Moshi adapter for its type. Reading skips
 * unknown keys, rejects nulls and requires applicationState. A missing eventTime or localEventTime
 * falls back to the class default through a cached reflective constructor.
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

internal class TriggerEvent_GeoTriggerStopEventJsonAdapter(moshi: Moshi) :
        JsonAdapter<TriggerEvent.GeoTriggerStopEvent>() {
    /**
     * The key order sets the indices that selectName returns, 0, 1 and 2, which the branches in
     * fromJson match.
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
     * This is filled on the first read that needs defaults and reused after that; volatile makes
     * the stored reference visible across threads.
     */
    @Volatile
    private var constructorRef: Constructor<TriggerEvent.GeoTriggerStopEvent>? = null

    override fun toString(): String {
        // The capacity of 54 is 21 prefix characters, plus 32 for the class name, plus the closing
        // parenthesis.
        return buildString(54) {
            append("GeneratedJsonAdapter(").append("TriggerEvent.GeoTriggerStopEvent")
            append(')')
        }
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.GeoTriggerStopEvent {
        reader.beginObject()
        var localEventTime: String? = null
        var applicationState: AppState? = null
        var eventTime: Instant? = null
        // All bits start set. Reading eventTime clears bit 1 and reading localEventTime clears bit
        // 2, so a bit that is still set marks a parameter to default. A repeated key just
        // overwrites the value.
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
                    localEventTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localEventTime",
                            "localEventTime", reader)
                    mask0 = mask0 and 4.inv()
                }
            }
        }
        reader.endObject()
        // Clearing both bits gives -1 & ~2 & ~4 = -7, so both fields were read and the casts hold.
        return if (mask0 == -7) {
            TriggerEvent.GeoTriggerStopEvent(
                    applicationState = applicationState ?: throw Util.missingProperty("applicationState",
                            "applicationState", reader),
                    eventTime = eventTime as Instant,
                    localEventTime = localEventTime as String
            )
        } else {
            // The default-argument constructor takes the values, the mask and a marker, and fills
            // in class defaults wherever mask bits remain set. Reading only eventTime gives mask
            // -3, so localEventTime is defaulted.
            val localConstructor: Constructor<TriggerEvent.GeoTriggerStopEvent> = this.constructorRef ?:
                    TriggerEvent.GeoTriggerStopEvent::class.java.getDeclaredConstructor(
                            AppState::class.java,
                            Instant::class.java,
                            String::class.java,
                            Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER
                            ).also { this.constructorRef = it }
            // applicationState has no mask bit, so its absence throws on this path too.
            localConstructor.newInstance(applicationState ?: throw Util.missingProperty("applicationState",
                    "applicationState", reader), eventTime, localEventTime, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: TriggerEvent.GeoTriggerStopEvent?) {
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
