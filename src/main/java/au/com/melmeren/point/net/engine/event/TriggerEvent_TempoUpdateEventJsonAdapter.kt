/*
 * Converts TriggerEvent.TempoUpdateEvent to and from JSON with Moshi, including a list of
 * LocationDetails, with each property handled by an adapter fetched once at construction. fromJson
 * collects values in local variables, skipping unknown names, then picks a construction path from
 * a bit mask. If both eventTime and localEventTime appeared, it calls the constructor directly.
 * Otherwise it invokes a cached reflective defaults constructor so the class supplies the missing
 * timestamps. toJson writes every property back out.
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
import java.lang.reflect.Constructor
import org.threeten.bp.Instant

internal class TriggerEvent_TempoUpdateEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TriggerEvent.TempoUpdateEvent>() {
  /**
   * The when branches in fromJson match these positions: index 0 is destinationId and index 4 is
   * localEventTime.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("destinationId", "locations",
      "applicationState", "eventTime", "localEventTime")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "destinationId")

  /**
   * Built for the parameterized type List<LocationDetails>, so each element is read and written by
   * the LocationDetails adapter Moshi resolves.
   */
  private val listOfLocationDetailsAdapter: JsonAdapter<List<LocationDetails>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, LocationDetails::class.java),
      emptySet(), "locations")

  private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java,
      emptySet(), "applicationState")

  private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
      emptySet(), "eventTime")

  /**
   * Cached reflective constructor, shared by all fromJson calls on this adapter.
   */
  @Volatile
  private var constructorRef: Constructor<TriggerEvent.TempoUpdateEvent>? = null

  /**
   * Capacity 51 is 21 prefix characters, 29 for the class name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("TriggerEvent.TempoUpdateEvent").append(')')
    }

  override fun fromJson(reader: JsonReader): TriggerEvent.TempoUpdateEvent {
    var localEventTime: String? = null
    // Starts with every bit set, meaning every parameter is defaulted until its property is read.
    var mask0 = -1
    var destinationId: String? = null
    var locations: List<LocationDetails>? = null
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
          destinationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("destinationId",
              "destinationId", reader)
        }
        1 -> {
          // A JSON null list is rejected, whereas an empty array is accepted as an empty list.
          locations = listOfLocationDetailsAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("locations", "locations", reader)
        }
        2 -> {
          applicationState = appStateAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("applicationState", "applicationState", reader)
        }
        3 -> {
          eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime",
              "eventTime", reader)
          // eventTime is parameter 3, so 0xfffffff7 clears bit 3 (value 8).
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          localEventTime = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("localEventTime", "localEventTime", reader)
          // localEventTime is parameter 4, so 0xffffffef clears bit 4 (value 16).
          mask0 = mask0 and 0xffffffef.toInt()
        }
      }
    }
    reader.endObject()
    // -1 minus bits 8 and 16 is 0xffffffe7. Any other value means at least one timestamp is
    // absent.
    if (mask0 == 0xffffffe7.toInt()) {
      // All parameters with reflection default values are present
      return TriggerEvent.TempoUpdateEvent(
        destinationId = destinationId ?: throw Util.missingProperty("destinationId",
            "destinationId", reader),
        locations = locations ?: throw Util.missingProperty("locations", "locations", reader),
        applicationState = applicationState ?: throw Util.missingProperty("applicationState",
            "applicationState", reader),
        eventTime = eventTime!!,
        localEventTime = localEventTime!!
      )
    } else {
      // Reflective invocation required, lookup or create it
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          TriggerEvent.TempoUpdateEvent::class.java.getDeclaredConstructor(String::class.java,
              List::class.java, AppState::class.java, Instant::class.java, String::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              // The lookup uses raw List because generic arguments are erased at runtime.
              this.constructorRef = it }
      // With neither timestamp present, mask0 stays -1 and the class defaults supply both; the
      // required properties still throw if they are missing.
      return localConstructor.newInstance(
          destinationId ?: throw Util.missingProperty("destinationId", "destinationId", reader),
          locations ?: throw Util.missingProperty("locations", "locations", reader),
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
   * A null value throws instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: TriggerEvent.TempoUpdateEvent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("destinationId")
    stringAdapter.toJson(writer, value_.destinationId)
    writer.name("locations")
    listOfLocationDetailsAdapter.toJson(writer, value_.locations)
    writer.name("applicationState")
    appStateAdapter.toJson(writer, value_.applicationState)
    writer.name("eventTime")
    instantAdapter.toJson(writer, value_.eventTime)
    writer.name("localEventTime")
    stringAdapter.toJson(writer, value_.localEventTime)
    writer.endObject()
  }
}
