/*
 * Converts PendingEvent.PendingFenceEvent to and from a JSON object with Moshi. fromJson reads the
 * four named fields in any order into locals, each through a delegate adapter built once in the
 * constructor, and builds the event only after the object closes. Every field is required, so no
 * bitmask or reflective constructor is needed. toJson writes the same four names in a fixed order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.point.net.engine.event.NotificationZoneInfo
import au.com.melmeren.point.net.engine.event.TriggerEvent
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.UUID

/**
 * Building it asks Moshi for an ISpatialObject adapter, so the Moshi instance must supply one for
 * that interface or construction fails.
 */
class PendingEvent_PendingFenceEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PendingEvent.PendingFenceEvent>() {

    /**
     * Index order here must match the branches in fromJson; an unlisted name yields -1 and is
     * skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("zoneInfo", "triggerChainId",
            "spatialObject", "fenceEntryEvents")

    private val notificationZoneInfoAdapter: JsonAdapter<NotificationZoneInfo> =
            moshi.adapter(NotificationZoneInfo::class.java, emptySet(), "zoneInfo")

    private val uuidAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
            "triggerChainId")

    private val spatialObjectAdapter: JsonAdapter<ISpatialObject> =
            moshi.adapter(ISpatialObject::class.java, emptySet(), "spatialObject")

    /**
     * The parameterized type keeps the element type, so each list entry is read as a
     * FenceEnteredEvent; an empty array is accepted.
     */
    private val listOfFenceEnteredEventAdapter: JsonAdapter<List<TriggerEvent.FenceEnteredEvent>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            TriggerEvent.FenceEnteredEvent::class.java), emptySet(), "fenceEntryEvents")

    /**
     * 52 is the length of GeneratedJsonAdapter(PendingEvent.PendingFenceEvent): 21 + 30 + 1.
     */
    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("PendingEvent.PendingFenceEvent").append(')')
    }

    override fun fromJson(reader: JsonReader): PendingEvent.PendingFenceEvent? {
        var zoneInfo: NotificationZoneInfo? = null
        var triggerChainId: UUID? = null
        var spatialObject: ISpatialObject? = null
        var fenceEntryEvents: List<TriggerEvent.FenceEnteredEvent>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null fails at once with unexpectedNull, while a key that never appears
                // fails later with missingProperty; a repeated key keeps its last value.
                0 -> zoneInfo = notificationZoneInfoAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("zoneInfo", "zoneInfo", reader)
                1 -> triggerChainId = uuidAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "triggerChainId", "triggerChainId", reader)
                2 -> spatialObject = spatialObjectAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("spatialObject", "spatialObject", reader)
                3 -> fenceEntryEvents = listOfFenceEnteredEventAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("fenceEntryEvents", "fenceEntryEvents", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Checks run in parameter order, so when several fields are absent the error names
        // zoneInfo first if it is among them.
        return PendingEvent.PendingFenceEvent(
            zoneInfo = zoneInfo ?: throw Util.missingProperty("zoneInfo", "zoneInfo", reader),
            triggerChainId = triggerChainId ?: throw Util.missingProperty("triggerChainId",
                    "triggerChainId", reader),
            spatialObject = spatialObject ?: throw Util.missingProperty("spatialObject",
                    "spatialObject", reader),
            fenceEntryEvents = fenceEntryEvents ?: throw Util.missingProperty("fenceEntryEvents",
                    "fenceEntryEvents", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PendingEvent.PendingFenceEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("zoneInfo")
        notificationZoneInfoAdapter.toJson(writer, value_.zoneInfo)
        writer.name("triggerChainId")
        uuidAdapter.toJson(writer, value_.triggerChainId)
        writer.name("spatialObject")
        spatialObjectAdapter.toJson(writer, value_.spatialObject)
        writer.name("fenceEntryEvents")
        listOfFenceEnteredEventAdapter.toJson(writer, value_.fenceEntryEvents)
        writer.endObject()
    }
}
