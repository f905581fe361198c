/*
 * Converts TriggerEvent.FenceExitedEvent to and from a JSON object with nine named properties.
 * Each value is handed to a Moshi adapter that is fetched once per value type when this adapter is
 * built. fromJson gathers values into nullable locals, skips unknown names and rejects explicit
 * nulls, then builds the event. eventTime and localEventTime may be left out of the input: a bit
 * mask records which of them were read, and that mask decides between the plain constructor and a
 * reflective defaults constructor, which is cached in a volatile field across calls. toJson writes
 * all nine properties in a fixed order.
 */
package au.com.melmeren.point.net.engine.event

import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant
import java.lang.reflect.Constructor
import java.util.UUID

/**
 * A [JsonAdapter] for [TriggerEvent.FenceExitedEvent].
 */
@Suppress("unused")
public class TriggerEvent_FenceExitedEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TriggerEvent.FenceExitedEvent>() {

  /**
   * selectName returns the position of a name in this list, so fenceId is 0 and localEventTime is
   * 8; reordering these names means renumbering the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("fenceId", "fenceName",
      "distance", "distanceRequired", "dwellTime", "locations", "applicationState", "eventTime",
      "localEventTime")

  private val uuidAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(), "fenceId")
  /**
   * Serves both fenceName and localEventTime, because the adapter depends only on the String type;
   * the trailing name is just the first property that asked for it.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "fenceName")
  /**
   * Uses the primitive double type, and distance and distanceRequired share it; values still
   * arrive boxed and are null-checked in fromJson.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType!!,
      emptySet(), "distance")
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!,
      emptySet(), "dwellTime")
  private val locationsAdapter: JsonAdapter<List<LocationDetails>> = moshi.adapter(
      Types.newParameterizedType(List::class.java, LocationDetails::class.java), emptySet(),
      "locations")
  private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java,
      emptySet(), "applicationState")
  private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, emptySet(),
      "eventTime")

  @Volatile private var constructorRef: Constructor<TriggerEvent.FenceExitedEvent>? = null

  override fun toString(): String = buildString(51) {
    append("GeneratedJsonAdapter(").append("TriggerEvent.FenceExitedEvent").append(')')
  }

  @Suppress("LABEL_NAME_CLASH")
  override fun fromJson(reader: JsonReader): TriggerEvent.FenceExitedEvent {
      var fenceId: UUID? = null
      var fenceName: String? = null
      var distance: Double? = null
      var distanceRequired: Double? = null
      var dwellTime: Long? = null
      var locations: List<LocationDetails>? = null
      var applicationState: AppState? = null
      var eventTime: Instant? = null
      var localEventTime: String? = null
    reader.beginObject()
    // All 32 bits start set, meaning "use the default". Only bits 7 and 8, the eventTime and
    // localEventTime parameter positions, are ever cleared.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> fenceId = uuidAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fenceId",
              "fenceId", reader)
        1 -> fenceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fenceName",
            "fenceName", reader)
        2 -> distance = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("distance",
            "distance", reader)
        3 -> distanceRequired = doubleAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("distanceRequired", "distanceRequired", reader)
        4 -> dwellTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dwellTime",
            "dwellTime", reader)
        5 -> locations = locationsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("locations",
            "locations", reader)
        6 -> applicationState = appStateAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("applicationState", "applicationState", reader)
        7 -> {
          eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime",
              "eventTime", reader)
          // Clears bit 7 (0x80), because eventTime is parameter index 7, to record that the value
          // came from the JSON.
          mask0 = mask0 and (0xffffff7f).toInt()
        }
        8 -> {
          localEventTime = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
          // Clears bit 8 (0x100) for localEventTime, parameter index 8.
          mask0 = mask0 and (0xfffffeff).toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffe7f is -1 with bits 7 and 8 cleared, so this branch runs only when both times were
    // read. If only eventTime is present, the mask stays 0xfffffe7f | 0x100 = 0xffffff7f and the
    // reflective path runs, so localEventTime takes its default.
    if (mask0 == 0xfffffe7f.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return TriggerEvent.FenceExitedEvent(
          fenceId = fenceId ?: throw Util.missingProperty("fenceId", "fenceId", reader),
          fenceName = fenceName ?: throw Util.missingProperty("fenceName", "fenceName", reader),
          distance = distance ?: throw Util.missingProperty("distance", "distance", reader),
          distanceRequired = distanceRequired ?: throw Util.missingProperty("distanceRequired",
              "distanceRequired", reader),
          dwellTime = dwellTime ?: throw Util.missingProperty("dwellTime", "dwellTime", reader),
          locations = locations ?: throw Util.missingProperty("locations", "locations", reader),
          applicationState = applicationState ?: throw Util.missingProperty("applicationState",
              "applicationState", reader),
          eventTime = eventTime as Instant,
          localEventTime = localEventTime as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = constructorRef ?:
                             TriggerEvent.FenceExitedEvent::class.java.getDeclaredConstructor(UUID::class.java, String::class.java, Double::class.javaPrimitiveType, Double::class.javaPrimitiveType, Long::class.javaPrimitiveType, List::class.java, AppState::class.java, Instant::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // Stores the looked-up constructor so that later reads skip getDeclaredConstructor. Two
        // threads reading at once may each look it up and store it.
        this.constructorRef = it
      }
      // The final two arguments are the mask, whose set bits tell Kotlin's defaults constructor
      // which parameters to replace with their defaults, and null for the marker parameter.
      // Required properties still throw here when absent.
      return localConstructor.newInstance(
          fenceId ?: throw Util.missingProperty("fenceId", "fenceId", reader),
          fenceName ?: throw Util.missingProperty("fenceName", "fenceName", reader),
          distance ?: throw Util.missingProperty("distance", "distance", reader),
          distanceRequired ?: throw Util.missingProperty("distanceRequired", "distanceRequired",
              reader),
          dwellTime ?: throw Util.missingProperty("dwellTime", "dwellTime", reader),
          locations ?: throw Util.missingProperty("locations", "locations", reader),
          applicationState ?: throw Util.missingProperty("applicationState",
              "applicationState", reader),
          eventTime,
          localEventTime,
          mask0,
          null
      )
    }

  }

  /**
   * A null event is refused rather than written as JSON null; callers wanting null output must
   * wrap this adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: TriggerEvent.FenceExitedEvent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fenceId")
    uuidAdapter.toJson(writer, value_.fenceId)
    writer.name("fenceName")
    stringAdapter.toJson(writer, value_.fenceName)
    writer.name("distance")
    doubleAdapter.toJson(writer, value_.distance)
    writer.name("distanceRequired")
    doubleAdapter.toJson(writer, value_.distanceRequired)
    writer.name("dwellTime")
    longAdapter.toJson(writer, value_.dwellTime)
    writer.name("locations")
    locationsAdapter.toJson(writer, value_.locations)
    writer.name("applicationState")
    appStateAdapter.toJson(writer, value_.applicationState)
    writer.name("eventTime")
    instantAdapter.toJson(writer, value_.eventTime)
    writer.name("localEventTime")
    stringAdapter.toJson(writer, value_.localEventTime)
    writer.endObject()
  }
}
