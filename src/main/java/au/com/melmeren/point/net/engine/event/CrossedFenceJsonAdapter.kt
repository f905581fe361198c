/*
 * Reads and writes CrossedFence as a JSON object with four fields, delegating the strings, the
 * Instant and the LocationDetails to adapters taken from the supplied Moshi. fromJson gathers
 * fields in any order into local nullable variables and builds the object only after the whole
 * JSON object is consumed. toJson writes the fields back in a fixed order. There are no defaults,
 * so all four fields are required.
 */
package au.com.melmeren.point.net.engine.event

import au.com.melmeren.point.model.LocationDetails
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant

class CrossedFenceJsonAdapter(moshi: Moshi) : JsonAdapter<CrossedFence>() {
    /**
     * selectName returns positions in this list, 0 for fenceId through 3 for location, and the
     * cases in fromJson depend on them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fenceId",
            "fenceName",
            "crossTime",
            "location")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "fenceId")

    /**
     * How crossTime is encoded depends on whichever Instant adapter the given Moshi provides.
     */
    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
            emptySet(), "crossTime")

    private val locationDetailsAdapter: JsonAdapter<LocationDetails> = moshi.adapter(
            LocationDetails::class.java, emptySet(), "location")

    override fun toString(): String {
        return "GeneratedJsonAdapter(CrossedFence)"
    }

    override fun fromJson(reader: JsonReader): CrossedFence {
        var fenceId: String? = null
        var fenceName: String? = null
        var crossTime: Instant? = null
        var location: LocationDetails? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A field given twice keeps its last value.
            when (reader.selectName(options)) {
                // An explicit JSON null fails immediately with unexpectedNull, and the same holds
                // for every other field here.
                0 -> fenceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "fenceId",
                        "fenceId",
                        reader)
                1 -> fenceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "fenceName",
                        "fenceName",
                        reader)
                2 -> crossTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "crossTime",
                        "crossTime",
                        reader)
                3 -> location = locationDetailsAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("location", "location", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A field never seen leaves its variable null and fails here with missingProperty. Fields
        // are checked in argument order, so with both fenceId and location absent the error names
        // fenceId.
        return CrossedFence(fenceId = fenceId ?: throw Util.missingProperty("fenceId", "fenceId",
                reader),
                fenceName = fenceName ?: throw Util.missingProperty("fenceName", "fenceName",
                        reader),
                crossTime = crossTime ?: throw Util.missingProperty("crossTime", "crossTime",
                        reader),
                location = location ?: throw Util.missingProperty("location", "location",
                        reader))
    }

    /**
     * Field order is fenceId, fenceName, crossTime, location, and reading does not depend on this
     * order.
     */
    override fun toJson(writer: JsonWriter, value_: CrossedFence?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("fenceId")
        stringAdapter.toJson(writer, value_.fenceId)
        writer.name("fenceName")
        stringAdapter.toJson(writer, value_.fenceName)
        writer.name("crossTime")
        instantAdapter.toJson(writer, value_.crossTime)
        writer.name("location")
        locationDetailsAdapter.toJson(writer, value_.location)
        writer.endObject()
    }
}
