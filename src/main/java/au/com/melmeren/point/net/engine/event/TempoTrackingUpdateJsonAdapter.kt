/*
 * Converts TempoTrackingUpdate to and from JSON with Moshi, treating all four properties as
 * optional. fromJson matches each key to a branch by its index in options and builds the object
 * once the JSON object closes. toJson writes the four keys in that same order. One string adapter
 * serves both triggerChainId and etaDirection.
 */
package au.com.melmeren.point.net.engine.event

import au.com.melmeren.ruleEngine.model.rule.Destination
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TempoTrackingUpdateJsonAdapter(
        moshi: Moshi
) : JsonAdapter<TempoTrackingUpdate>() {
    private val options: JsonReader.Options = JsonReader.Options.of("triggerChainId", "eta",
            "etaDirection", "destination")

    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "triggerChainId")

    /**
     * javaObjectType requests the boxed Integer adapter, so eta can be read and written as null.
     */
    private val nullableIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaObjectType, emptySet(),
            "eta")

    private val nullableDestinationAdapter: JsonAdapter<Destination> =
            moshi.adapter(Destination::class.java, emptySet(), "destination")

    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("TempoTrackingUpdate").append(')') }

    /**
     * No key is required and explicit nulls are accepted, so a missing key and a null value both
     * leave that property null. For example, {"eta":5} yields triggerChainId, etaDirection and
     * destination all null. Unknown keys are skipped, and a repeated key keeps its last value.
     */
    override fun fromJson(reader: JsonReader): TempoTrackingUpdate {
        var triggerChainId: String? = null
        var eta: Int? = null
        var etaDirection: String? = null
        var destination: Destination? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> triggerChainId = nullableStringAdapter.fromJson(reader)
                1 -> eta = nullableIntAdapter.fromJson(reader)
                2 -> etaDirection = nullableStringAdapter.fromJson(reader)
                3 -> destination = nullableDestinationAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return TempoTrackingUpdate(
                triggerChainId = triggerChainId,
                eta = eta,
                etaDirection = etaDirection,
                destination = destination)
    }

    override fun toJson(writer: JsonWriter, value: TempoTrackingUpdate?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Whether a null property is written as an explicit null or left out depends on the
        // writer's serializeNulls setting.
        writer.beginObject()
        writer.name("triggerChainId")
        nullableStringAdapter.toJson(writer, value.triggerChainId)
        writer.name("eta")
        nullableIntAdapter.toJson(writer, value.eta)
        writer.name("etaDirection")
        nullableStringAdapter.toJson(writer, value.etaDirection)
        writer.name("destination")
        nullableDestinationAdapter.toJson(writer, value.destination)
        writer.endObject()
    }
}
