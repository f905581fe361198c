/*
 * Converts Fence objects to and from JSON objects with Moshi. Keys may appear in any order.
 * fromJson matches each key against a fixed name table, reads it through a shared per-type
 * delegate adapter, and fills missing optional fields with the same defaults Fence's constructor
 * uses. toJson writes every field back through those same delegates, so its output reads back into
 * an equal Fence.
 */
package au.com.melmeren.application.model.geo

import au.com.melmeren.model.geo.Geometry
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date
import au.com.melmeren.util.id.IdGenerator

/**
 * JsonAdapter for [Fence].
 */
class FenceJsonAdapter(moshi: Moshi) : JsonAdapter<Fence>() {
    /**
     * selectName returns a key's position in this list, and the numbered branches in fromJson rely
     * on that, so reordering or inserting names means renumbering those branches too.
     */
    private val options = JsonReader.Options.of(
        "name",
        "description",
        "color",
        "applicationId",
        "accuracy",
        "id",
        "geometry",
        "lastUpdateTime",
        "creationTime")
    /**
     * One String adapter serves name, description, color, applicationId and id.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "name")
    private val accuracyAdapter = moshi.adapter<Accuracy>(Accuracy::class.java, emptySet(), "accuracy")
    private val geometryAdapter = moshi.adapter<Geometry>(Geometry::class.java, emptySet(), "geometry")
    /**
     * Both timestamps share this adapter, so their JSON form is whatever the supplied Moshi
     * instance uses for Date.
     */
    private val dateAdapter = moshi.adapter<Date>(Date::class.java, emptySet(), "lastUpdateTime")

    override fun toString(): String = StringBuilder(27)
        .append("GeneratedJsonAdapter(").append("Fence").append(')').toString()

    /**
     * A key given as JSON null throws unexpectedNull instead of taking its default; only a key
     * that is absent gets the fallback.
     */
    override fun fromJson(reader: JsonReader): Fence {
        var name: String? = null
        var description: String? = null
        var color: String? = null
        var applicationId: String? = null
        var accuracy: Accuracy? = null
        var id: String? = null
        var geometry: Geometry? = null
        var lastUpdateTime: Date? = null
        var creationTime: Date? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> description = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("description", "description", reader)
                2 -> color = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("color", "color", reader)
                3 -> applicationId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("applicationId", "applicationId", reader)
                4 -> accuracy = accuracyAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("accuracy", "accuracy", reader)
                5 -> id = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("id", "id", reader)
                6 -> geometry = geometryAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("geometry", "geometry", reader)
                7 -> lastUpdateTime = dateAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("lastUpdateTime", "lastUpdateTime", reader)
                8 -> creationTime = dateAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("creationTime", "creationTime", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys, such as an objectType written by other code, are consumed name
                    // and value together so the loop stays aligned on the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only name and geometry are required. For example, {"name":"A","geometry":{…}} yields
        // empty description, color and applicationId, High accuracy, a freshly generated id and
        // both times set to now. Because the id is generated per read, parsing the same id-less
        // JSON twice gives two Fences that are not equal.
        return Fence(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                description = description ?: "",
                color = color ?: "",
                applicationId = applicationId ?: "",
                accuracy = accuracy ?: Accuracy.High,
                id = id ?: IdGenerator().generate(),
                geometry = geometry ?: throw Util.missingProperty("geometry", "geometry", reader),
                lastUpdateTime = lastUpdateTime ?: Date(),
                creationTime = creationTime ?: Date()
        )
    }

    override fun toJson(writer: JsonWriter, value: Fence?) {
        if (value == null) {
            // A null Fence is rejected outright; callers must wrap this adapter with nullSafe() to
            // write JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is written, defaults included, so no value depends on the reader's
        // fallbacks.
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("color")
        stringAdapter.toJson(writer, value.color)
        writer.name("applicationId")
        stringAdapter.toJson(writer, value.applicationId)
        writer.name("accuracy")
        accuracyAdapter.toJson(writer, value.accuracy)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("geometry")
        geometryAdapter.toJson(writer, value.geometry)
        writer.name("lastUpdateTime")
        dateAdapter.toJson(writer, value.lastUpdateTime)
        writer.name("creationTime")
        dateAdapter.toJson(writer, value.creationTime)
        writer.endObject()
    }
}
