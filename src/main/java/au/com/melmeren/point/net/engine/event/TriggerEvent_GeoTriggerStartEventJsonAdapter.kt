/*
 * Converts TriggerEvent.GeoTriggerStartEvent to and from a JSON object with applicationState,
 * eventTime and localEventTime. fromJson requires applicationState, ignores unknown names and
 * rejects explicit nulls. It tracks in a bit mask whether the two optional time fields were read,
 * then builds the event directly or through a reflective defaults constructor that is cached in a
 * volatile field. toJson always writes all three properties.
 */
package au.com.melmeren.point.net.engine.event

import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant
import java.lang.reflect.Constructor

/**
 * A [JsonAdapter] for [TriggerEvent.GeoTriggerStartEvent].
 */
@Suppress("unused")
public class TriggerEvent_GeoTriggerStartEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TriggerEvent.GeoTriggerStartEvent>() {

  /**
   * The position of each name is the index selectName reports: applicationState 0, eventTime 1,
   * localEventTime 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("applicationState", "eventTime",
      "localEventTime")

  private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java,
      emptySet(), "applicationState")
  private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, emptySet(),
      "eventTime")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "localEventTime")

  /**
   * Cached after the first read that omits a time field, so the reflective lookup is done once and
   * reused.
   */
  @Volatile private var constructorRef: Constructor<TriggerEvent.GeoTriggerStartEvent>? = null

  override fun toString(): String = buildString(55) {
    append("GeneratedJsonAdapter(").append("TriggerEvent.GeoTriggerStartEvent").append(')')
  }

  @Suppress("LABEL_NAME_CLASH")
  override fun fromJson(reader: JsonReader): TriggerEvent.GeoTriggerStartEvent {
      var applicationState: AppState? = null
      var eventTime: Instant? = null
      var localEventTime: String? = null
    reader.beginObject()
    // Starts with every bit set, meaning every parameter uses its default. Bits 1 and 2 are
    // cleared as eventTime and localEventTime are read.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> applicationState = appStateAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("applicationState", "applicationState", reader)
        1 -> {
          eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime",
              "eventTime", reader)
          // Clears bit 1 (0x2), the eventTime parameter position, to mark it as supplied.
          mask0 = mask0 and (0xfffffffd).toInt()
        }
        2 -> {
          localEventTime = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
          // Clears bit 2 (0x4) for localEventTime.
          mask0 = mask0 and (0xfffffffb).toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 is -1 with bits 1 and 2 cleared, meaning both times were present. With only
    // localEventTime present, the mask is 0xfffffffb, so the reflective branch runs and eventTime
    // gets its default.
    if (mask0 == 0xfffffff9.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return TriggerEvent.GeoTriggerStartEvent(
          applicationState = applicationState ?: throw Util.missingProperty("applicationState",
              "applicationState", reader),
          eventTime = eventTime as Instant,
          localEventTime = localEventTime as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = constructorRef ?:
                             TriggerEvent.GeoTriggerStartEvent::class.java.getDeclaredConstructor(AppState::class.java, Instant::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // Passes the mask so the defaults constructor fills in any time field whose bit is still
      // set; the null is the marker argument.
      return localConstructor.newInstance(
          applicationState ?: throw Util.missingProperty("applicationState", "applicationState",
              reader),
          eventTime,
          localEventTime,
          mask0,
          null
      )
    }

  }

  /**
   * A null event throws instead of producing JSON null; nullSafe() is the way to allow null.
   */
  override fun toJson(writer: JsonWriter, value_: TriggerEvent.GeoTriggerStartEvent?) {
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
