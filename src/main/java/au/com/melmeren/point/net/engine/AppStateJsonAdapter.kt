/*
 * Converts AppState to and from a JSON object keyed by its six property names, handing each value
 * to an adapter taken from the Moshi instance at construction. fromJson accepts keys in any order,
 * stores them in nullable locals and discards unknown keys. After the object ends it builds
 * AppState and throws if any required field is absent. Only lastRuleUpdate may be missing or null.
 * toJson always writes the six names in one fixed order.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant

class AppStateJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AppState>() {
    /**
     * selectName returns the position of a name in this list, so the indexes 0 to 5 in fromJson
     * depend on this order. Reordering the names means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("locationPermission", "notificationPermission", "batteryLevel", "lastRuleUpdate", "viewState", "foregroundServiceEnabled")

    private val locationPermissionAdapter: JsonAdapter<LocationPermission> = moshi.adapter(LocationPermission::class.java, emptySet(), "locationPermission")
    private val notificationPermissionAdapter: JsonAdapter<PermissionStatus> = moshi.adapter(PermissionStatus::class.java, emptySet(), "notificationPermission")
    private val batteryLevelAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "batteryLevel")
    /**
     * This adapter's result is stored without a null check in fromJson, which makes lastRuleUpdate
     * the one field that may come back null.
     */
    private val lastRuleUpdateAdapter: JsonAdapter<Instant?> = moshi.adapter(Instant::class.java, emptySet(), "lastRuleUpdate")
    private val viewStateAdapter: JsonAdapter<AppRunState> = moshi.adapter(AppRunState::class.java, emptySet(), "viewState")
    private val foregroundServiceEnabledAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "foregroundServiceEnabled")

    override fun toString(): String = "GeneratedJsonAdapter(AppState)"

    /**
     * Every local starts as null so that a key never seen can be detected after the loop. If a key
     * appears twice, its last value wins.
     */
    override fun fromJson(reader: JsonReader): AppState {
        var locationPermission: LocationPermission? = null
        var notificationPermission: PermissionStatus? = null
        var batteryLevel: Int? = null
        var lastRuleUpdate: Instant? = null
        var viewState: AppRunState? = null
        var foregroundServiceEnabled: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives -1 for any name not in options, and the last branch handles that
            // case.
            when (reader.selectName(options)) {
                // An explicit JSON null for a required field fails at once, and the exception
                // names the property and the reader's position.
                0 -> locationPermission = locationPermissionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("locationPermission", "locationPermission", reader)
                1 -> notificationPermission = notificationPermissionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notificationPermission", "notificationPermission", reader)
                2 -> batteryLevel = batteryLevelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("batteryLevel", "batteryLevel", reader)
                3 -> lastRuleUpdate = lastRuleUpdateAdapter.fromJson(reader)
                4 -> viewState = viewStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("viewState", "viewState", reader)
                5 -> foregroundServiceEnabled = foregroundServiceEnabledAdapter.fromJson(reader) ?: throw Util.unexpectedNull("foregroundServiceEnabled", "foregroundServiceEnabled", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue drops the whole value, including nested arrays or objects, so
                    // unknown keys of any shape are ignored.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing fields are checked in declaration order. For input {"batteryLevel":50}, this
        // throws for locationPermission first, even though three other fields are also missing.
        return AppState(
            locationPermission = locationPermission ?: throw Util.missingProperty("locationPermission", "locationPermission", reader),
            notificationPermission = notificationPermission ?: throw Util.missingProperty("notificationPermission", "notificationPermission", reader),
            batteryLevel = batteryLevel ?: throw Util.missingProperty("batteryLevel", "batteryLevel", reader),
            lastRuleUpdate = lastRuleUpdate,
            viewState = viewState ?: throw Util.missingProperty("viewState", "viewState", reader),
            foregroundServiceEnabled = foregroundServiceEnabled ?: throw Util.missingProperty("foregroundServiceEnabled", "foregroundServiceEnabled", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: AppState?) {
        if (value_ == null) {
            // This adapter rejects a null AppState outright. Callers that need nulls must wrap the
            // adapter with nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("locationPermission")
        locationPermissionAdapter.toJson(writer, value_.locationPermission)
        writer.name("notificationPermission")
        notificationPermissionAdapter.toJson(writer, value_.notificationPermission)
        writer.name("batteryLevel")
        batteryLevelAdapter.toJson(writer, value_.batteryLevel)
        writer.name("lastRuleUpdate")
        // lastRuleUpdate is passed to its adapter even when it is null, so the writer and adapter
        // settings decide what appears for it.
        lastRuleUpdateAdapter.toJson(writer, value_.lastRuleUpdate)
        writer.name("viewState")
        viewStateAdapter.toJson(writer, value_.viewState)
        writer.name("foregroundServiceEnabled")
        foregroundServiceEnabledAdapter.toJson(writer, value_.foregroundServiceEnabled)
        writer.endObject()
    }
}
