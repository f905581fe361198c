/*
 * Converts FenceEnteredEvent to and from JSON objects with Moshi. Each property is handled by a
 * nested adapter that is obtained from the Moshi instance when this adapter is constructed.
 * fromJson reads keys in any order into local variables and skips unknown ones. It rejects
 * explicit nulls, then builds the event through the primary constructor, or through a reflectively
 * found defaults constructor driven by a bit mask when eventTime or localEventTime is absent.
 * toJson writes all seven properties in a fixed order, and the reflected constructor is cached in
 * a shared field after its first use.
 */
package au.com.melmeren.point.net.engine.event

import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.net.engine.AppState
import au.com.melmeren.point.net.engine.event.TriggerEvent.FenceEnteredEvent
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.UUID
import org.threeten.bp.Instant

public class TriggerEvent_FenceEnteredEventJsonAdapter(moshi: Moshi) :
        JsonAdapter<FenceEnteredEvent>() {

    /**
     * Order matters: selectName returns the index of the matched name in this list, and the when
     * branches in fromJson are keyed by those indices.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fenceId", "fenceName",
            "locations", "crossedFences", "applicationState", "eventTime", "localEventTime")

    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java,
            emptySet(), "fenceId")


    /**
     * Shared by fenceName and localEventTime, since both are plain strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "fenceName")

    private val listOfLocationDetailsAdapter: JsonAdapter<List<LocationDetails>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, LocationDetails::class.java),
                    emptySet(), "locations")

    private val listOfCrossedFenceAdapter: JsonAdapter<List<CrossedFence>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, CrossedFence::class.java),
                    emptySet(), "crossedFences")

    private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java,
            emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
            emptySet(), "eventTime")

    @Volatile
    private var constructorRef: Constructor<FenceEnteredEvent>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(TriggerEvent.FenceEnteredEvent)"
    }

    override fun fromJson(reader: JsonReader): FenceEnteredEvent {
        reader.beginObject()
        // Bit mask for the defaults constructor. All bits start set, meaning "use the default";
        // bit 5 is cleared when eventTime is read and bit 6 when localEventTime is read.
        var mask0 = -1

        var fenceId: UUID? = null
        var fenceName: String? = null
        var locations: List<LocationDetails>? = null
        var crossedFences: List<CrossedFence>? = null
        var applicationState: AppState? = null
        var instantEventTime: Instant? = null
        var localEventTime: String? = null

        // A repeated key simply overwrites the value read earlier for it.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    fenceId = uUIDAdapter.fromJson(reader)
                    // A JSON null for a required property fails here, unlike an absent key, which
                    // fails later with missingProperty.
                    if (fenceId == null) {
                        throw Util.unexpectedNull("fenceId", "fenceId", reader)
                    }
                }
                1 -> {
                    fenceName = stringAdapter.fromJson(reader)
                    if (fenceName == null) {
                        throw Util.unexpectedNull("fenceName", "fenceName", reader)
                    }
                }
                2 -> {
                    locations = listOfLocationDetailsAdapter.fromJson(reader)
                    if (locations == null) {
                        throw Util.unexpectedNull("locations", "locations", reader)
                    }
                }
                3 -> {
                    crossedFences = listOfCrossedFenceAdapter.fromJson(reader)
                    if (crossedFences == null) {
                        throw Util.unexpectedNull("crossedFences", "crossedFences", reader)
                    }
                }
                4 -> {
                    applicationState = appStateAdapter.fromJson(reader)

                    if (applicationState == null) {
                        throw Util.unexpectedNull("applicationState", "applicationState", reader)
                    }
                }
                5 -> {
                    instantEventTime = instantAdapter.fromJson(reader)
                    if (instantEventTime == null) {
                        throw Util.unexpectedNull("eventTime", "eventTime", reader)
                    }
                    // 0xffffffdf clears only bit 5 (0x20), marking eventTime as supplied.
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    localEventTime = stringAdapter.fromJson(reader)
                    if (localEventTime == null) {
                        throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
                    }
                    // 0xffffffbf clears only bit 6 (0x40), marking localEventTime as supplied.
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()

        // Clearing bits 5 and 6 from -1 gives -1 - 32 - 64 = -97, so this branch runs only when
        // both keys were read. The !! below cannot fail because each bit is cleared only after
        // that value's null check has passed.
        if (mask0 == -97) {
            @Suppress("UNCHECKED_CAST")
            return FenceEnteredEvent(
                    fenceId = fenceId ?: throw Util.missingProperty("fenceId", "fenceId", reader),
                    fenceName = fenceName ?: throw Util.missingProperty("fenceName", "fenceName", reader),
                    locations = locations ?: throw  Util.missingProperty("locations", "locations", reader),
                    crossedFences = crossedFences
                            ?: throw  Util.missingProperty("crossedFences", "crossedFences", reader),
                    applicationState = applicationState
                            ?: throw  Util.missingProperty("applicationState", "applicationState", reader),
                    eventTime = instantEventTime!!,
                    localEventTime = localEventTime!!)
        } else {
            // Kotlin's synthetic constructor for default arguments takes the seven properties plus
            // the int mask and a marker argument. Set mask bits tell it which parameters to
            // replace with their defaults.
            val localConstructor: Constructor<FenceEnteredEvent> = this.constructorRef ?:
            FenceEnteredEvent::class.java.getDeclaredConstructor(UUID::class.java, String::class.java,
                            List::class.java, List::class.java,
                            AppState::class.java, Instant::class.java, String::class.java,
                            Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Example: JSON with eventTime but no localEventTime leaves mask0 = -65, since only
            // bit 5 was cleared and bit 6 is still set. Null is then passed for localEventTime and
            // the constructor substitutes its default, while the five required properties still
            // throw when absent.
            return localConstructor.newInstance(fenceId ?: throw  Util.missingProperty("fenceId", "fenceId", reader),
                    fenceName ?: throw Util.missingProperty("fenceName", "fenceName", reader),
                    locations ?: throw Util.missingProperty("locations", "locations", reader),
                    crossedFences ?: throw Util.missingProperty("crossedFences", "crossedFences", reader),
                    applicationState ?: throw Util.missingProperty("applicationState", "applicationState", reader),
                    instantEventTime, localEventTime, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: FenceEnteredEvent?) {
        // Null values are rejected rather than written; callers wanting null output must wrap this
        // adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, including those with defaults, in the same order as the
        // options list.
        writer.beginObject()
        writer.name("fenceId")
        uUIDAdapter.toJson(writer, value_.fenceId)
        writer.name("fenceName")
        stringAdapter.toJson(writer, value_.fenceName)
        writer.name("locations")
        listOfLocationDetailsAdapter.toJson(writer, value_.locations)
        writer.name("crossedFences")
        listOfCrossedFenceAdapter.toJson(writer, value_.crossedFences)
        writer.name("applicationState")
        appStateAdapter.toJson(writer, value_.applicationState)
        writer.name("eventTime")
        instantAdapter.toJson(writer, value_.eventTime)
        writer.name("localEventTime")
        stringAdapter.toJson(writer, value_.localEventTime)
        writer.endObject()
    }
}
