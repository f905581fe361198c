/*
 * Converts TempoConfig to and from JSON with Moshi. Reading matches each key against a fixed name
 * list, decodes known keys as Ints and skips the rest, recording in a bit mask which fields were
 * seen. When a field is missing, Kotlin's defaults constructor is called by reflection so the
 * class's own defaults fill the gap. Writing always emits both fields in a fixed order.
 */
package au.com.melmeren.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class TempoConfigJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TempoConfig>() {
  private val options: JsonReader.Options = JsonReader.Options.of("tempoTimeoutPeriod",
      "tempoUpdateInterval")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "tempoTimeoutPeriod")

  /**
   * The defaults constructor is looked up on first need and cached here; volatile makes a stored
   * reference visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<TempoConfig>? = null

  override fun toString(): String = "GeneratedJsonAdapter(TempoConfig)"

  override fun fromJson(reader: JsonReader): TempoConfig {
    // These zeros are placeholders: for an absent field its mask bit stays set, so the constructor
    // uses the class default instead of this value.
    var tempoTimeoutPeriod: Int? = 0
    var tempoUpdateInterval: Int? = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for the field throws rather than falling back to the default.
          tempoTimeoutPeriod = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tempoTimeoutPeriod",
              "tempoTimeoutPeriod", reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          tempoUpdateInterval = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tempoUpdateInterval",
              "tempoUpdateInterval", reader)
          mask0 = mask0 and 0x00000002.inv()
        }
      }
    }
    // Reading both fields clears bits 0 and 1 of -1, giving 0xfffffffc; reading only the timeout
    // leaves 0xfffffffe, which takes the reflective branch below.
    reader.endObject()
    // Both properties were present, so no defaults are needed.
    if (mask0 == 0xfffffffc.toInt()) {
      return TempoConfig(
          tempoTimeoutPeriod = tempoTimeoutPeriod as Int,
          tempoUpdateInterval = tempoUpdateInterval as Int
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          TempoConfig::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructorRef = it }
      // Arguments are the two values, the mask whose set bits select the defaulted parameters, and
      // a null marker.
      return localConstructor.newInstance(tempoTimeoutPeriod, tempoUpdateInterval, mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: TempoConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("tempoTimeoutPeriod")
    intAdapter.toJson(writer, value_.tempoTimeoutPeriod)
    writer.name("tempoUpdateInterval")
    intAdapter.toJson(writer, value_.tempoUpdateInterval)
    writer.endObject()
  }
}
