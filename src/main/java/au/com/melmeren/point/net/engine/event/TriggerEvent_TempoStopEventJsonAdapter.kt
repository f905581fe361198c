/*
 * Converts TriggerEvent.TempoStopEvent to and from JSON with Moshi, using adapters looked up once
 * from the Moshi instance at construction. fromJson accepts properties in any order and skips
 * unknown names. It builds the event directly when both eventTime and localEventTime were read,
 * and otherwise through a reflective defaults constructor cached in constructorRef, so the class's
 * own defaults fill the gap. destinationId, stopReason and applicationState must be present, and
 * no property may be JSON null.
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

internal class TriggerEvent_TempoStopEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TriggerEvent.TempoStopEvent>() {
  /**
   * selectName returns a matched name's index in this list, so the when branches 0 to 4 in
   * fromJson depend on this order, and any other name yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("destinationId", "stopReason",
      "applicationState", "eventTime", "localEventTime")

  /**
   * Shared by destinationId and localEventTime, which are both strings.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "destinationId")

  private val stopReasonAdapter: JsonAdapter<TriggerEvent.TempoStopEvent.StopReason> =
      moshi.adapter(TriggerEvent.TempoStopEvent.StopReason::class.java, emptySet(),
      "stopReason")

  private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java,
      emptySet(), "applicationState")

  private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
      emptySet(), "eventTime")

  /**
   * Set by the first fromJson call that lacks a defaulted property and reused after that;
   * concurrent first calls may each look it up, and the last write wins.
   */
  @Volatile
  private var constructorRef: Constructor<TriggerEvent.TempoStopEvent>? = null

  /**
   * Capacity 49 is the exact length: 21 characters of prefix, 27 of class name and 1 closing
   * parenthesis.
   */
  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("TriggerEvent.TempoStopEvent").append(')')
    }

  override fun fromJson(reader: JsonReader): TriggerEvent.TempoStopEvent {
    var localEventTime: String? = null
    // One bit per constructor parameter, by position, with a set bit meaning "use the default"; -1
    // starts with every bit set.
    var mask0 = -1
    var destinationId: String? = null
    var stopReason: TriggerEvent.TempoStopEvent.StopReason? = null
    var applicationState: AppState? = null
    var eventTime: Instant? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null fails at once, while an absent property is reported only after
          // the object ends.
          destinationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("destinationId",
              "destinationId", reader)
        }
        1 -> {
          stopReason = stopReasonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stopReason",
              "stopReason", reader)
        }
        2 -> {
          applicationState = appStateAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("applicationState", "applicationState", reader)
        }
        3 -> {
          eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime",
              "eventTime", reader)
          // Clears bit 3, the position of eventTime.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          localEventTime = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("localEventTime", "localEventTime", reader)
          // Clears bit 4, the position of localEventTime.
          mask0 = mask0 and 0xffffffef.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffffe7 is -1 with bits 3 and 4 cleared, so this holds only when both timestamps were
    // read, which also keeps the !! below from failing.
    if (mask0 == 0xffffffe7.toInt()) {
      // All parameters with reflection default values are present
      return TriggerEvent.TempoStopEvent(
        destinationId = destinationId ?: throw Util.missingProperty("destinationId",
            "destinationId", reader),
        stopReason = stopReason ?: throw Util.missingProperty("stopReason", "stopReason", reader),
        applicationState = applicationState ?: throw Util.missingProperty("applicationState",
            "applicationState", reader),
        eventTime = eventTime!!,
        localEventTime = localEventTime!!
      )
    } else {
      // Reflective invocation required, lookup or create it
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          TriggerEvent.TempoStopEvent::class.java.getDeclaredConstructor(String::class.java,
              TriggerEvent.TempoStopEvent.StopReason::class.java, AppState::class.java,
              Instant::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Trace: with only eventTime present, mask0 is 0xfffffff7, so bit 4 stays set and the class
      // default replaces the null localEventTime passed here; the final null fills the marker
      // parameter.
      return localConstructor.newInstance(
          destinationId ?: throw Util.missingProperty("destinationId", "destinationId", reader),
          stopReason ?: throw Util.missingProperty("stopReason", "stopReason", reader),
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
   * Writes all five names in a fixed order, including both defaulted ones.
   */
  override fun toJson(writer: JsonWriter, value_: TriggerEvent.TempoStopEvent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("destinationId")
    stringAdapter.toJson(writer, value_.destinationId)
    writer.name("stopReason")
    stopReasonAdapter.toJson(writer, value_.stopReason)
    writer.name("applicationState")
    appStateAdapter.toJson(writer, value_.applicationState)
    writer.name("eventTime")
    instantAdapter.toJson(writer, value_.eventTime)
    writer.name("localEventTime")
    stringAdapter.toJson(writer, value_.localEventTime)
    writer.endObject()
  }
}
