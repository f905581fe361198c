/*
 * Reads and writes Speed as a JSON object with magnitude and accuracy fields, using Moshi's float
 * adapter for each value. fromJson records in a bit mask which fields appeared. When either field
 * is missing, it builds the object through the Kotlin defaults constructor so that absent fields
 * keep Speed's defaults.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class SpeedJsonAdapter(moshi: Moshi) : JsonAdapter<Speed>() {
  private val options: JsonReader.Options = JsonReader.Options.of("magnitude", "accuracy")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java,
      emptySet(), "magnitude")

  @Volatile
  private var constructorRef: Constructor<Speed>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "Speed" + ")"

  override fun fromJson(reader: JsonReader): Speed {
    var magnitude: Float? = 0f
    var accuracy: Float? = 0f
    // Bit 0 stands for magnitude and bit 1 for accuracy, and a set bit means the field was absent
    // and must take its default. For example, if only magnitude is present, mask0 ends as
    // 0xfffffffe, so accuracy defaults to 0.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws here rather than falling back to the default value.
          magnitude = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("magnitude",
              "magnitude", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          accuracy = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accuracy",
              "accuracy", reader)
          mask0 = mask0 and 2.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both fields were read: no defaults needed
    if (mask0 == 0xfffffffc.toInt()) {
      return Speed(
          magnitude = magnitude!!,
          accuracy = accuracy!!
      )
    } else {
      // The reflective constructor lookup is cached after its first use, and @Volatile makes the
      // stored reference visible to other threads.
      val localConstructor: Constructor<Speed> = this.constructorRef ?:
              Speed::class.java.getDeclaredConstructor(Float::class.javaPrimitiveType,
          Float::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(magnitude, accuracy, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: Speed?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("magnitude")
    floatAdapter.toJson(writer, value_.magnitude)
    writer.name("accuracy")
    floatAdapter.toJson(writer, value_.accuracy)
    writer.endObject()
  }
}
