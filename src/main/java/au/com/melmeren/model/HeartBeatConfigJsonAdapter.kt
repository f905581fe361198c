/*
 * Converts HeartBeatConfig to and from a JSON object with one key, heartbeatInterval. fromJson
 * records in a bit mask whether it read that key. If it did, it calls the primary constructor. If
 * not, it calls Kotlin's reflective defaults constructor, which is looked up once and cached in
 * constructorRef. toJson always writes the key.
 */
package au.com.melmeren.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HeartBeatConfigJsonAdapter(moshi: Moshi) : JsonAdapter<HeartBeatConfig>() {
    private val options = JsonReader.Options.of("heartbeatInterval")

    private val heartbeatIntervalAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "heartbeatInterval")

    @Volatile
    private var constructorRef: Constructor<HeartBeatConfig>? = null

    override fun fromJson(reader: JsonReader): HeartBeatConfig? {
        var heartbeatInterval: Int? = 0
        // 0.inv() is -1, with every bit set. Reading heartbeatInterval clears bit 0, so a bit
        // still set at the end marks a property left to its default.
        var mask0 = 0.inv()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    heartbeatInterval = heartbeatIntervalAdapter.fromJson(reader) ?: throw Util.unexpectedNull("heartbeatInterval", "heartbeatInterval", reader)
                    mask0 = mask0 and 1.inv()
                }
            }
        }
        reader.endObject()
        // -2 is -1 with bit 0 cleared, which means the key was read and the placeholder 0 was
        // replaced by a real value.
        if (mask0 == -2) {
            return HeartBeatConfig(
                heartbeatInterval!!
            )
        }
        // Missing fields are filled in by the synthetic defaults constructor
        var constructorRef = this.constructorRef
        if (constructorRef == null) {
            constructorRef = HeartBeatConfig::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructorRef
        }
        // Here heartbeatInterval still holds the placeholder 0. Because bit 0 of mask0 is set, the
        // defaults constructor ignores that 0 and uses the declared default.
        return constructorRef.newInstance(heartbeatInterval, mask0, null)
    }

    /**
     * 37 is the exact length of GeneratedJsonAdapter(HeartBeatConfig).
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(")
        append("HeartBeatConfig")
        append(')')
    }

    override fun toJson(writer: JsonWriter, value_: HeartBeatConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("heartbeatInterval")
        heartbeatIntervalAdapter.toJson(writer, value_.heartbeatInterval)
        writer.endObject()
    }
}
