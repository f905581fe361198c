/*
 * Converts a GeoTriggerEvent to and from a JSON object of eight required fields with Moshi. The
 * constructor gets one delegate adapter per field type from the given Moshi instance, and the
 * three UUID fields share one adapter. fromJson matches each key to an index in options and
 * decodes it with the matching delegate. It rejects explicit nulls at once, skips unknown keys,
 * and after the object closes requires all eight fields before it builds the event. toJson rejects
 * a null event and writes all eight fields in a fixed order.
 */
package au.com.melmeren.point.net.engine.event

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.UUID

internal class GeoTriggerEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GeoTriggerEvent>() {
    /**
     * Each name's position here is the index that selectName returns and that the when branches in
     * fromJson match, from notificationType at 0 to zoneInfo at 7, so reordering this list without
     * renumbering those branches would route values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("notificationType",
        "appInfo", "triggerEvents", "installRef", "projectId", "deviceInfo", "triggerChainId",
        "zoneInfo")

    private val notificationTypeAdapter: JsonAdapter<NotificationType> =
        moshi.adapter(NotificationType::class.java, emptySet(), "notificationType")

    private val appInfoAdapter: JsonAdapter<AppInfo> = moshi.adapter(AppInfo::class.java,
        emptySet(), "appInfo")

    private val listOfTriggerEventAdapter: JsonAdapter<List<TriggerEvent>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, TriggerEvent::class.java),
            emptySet(), "triggerEvents")

    /**
     * installRef, projectId and triggerChainId all decode and encode through this single adapter.
     */
    private val uuidAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
        "installRef")

    private val deviceInfoAdapter: JsonAdapter<DeviceInfo> = moshi.adapter(DeviceInfo::class.java,
        emptySet(), "deviceInfo")

    private val notificationZoneInfoAdapter: JsonAdapter<NotificationZoneInfo> =
        moshi.adapter(NotificationZoneInfo::class.java, emptySet(), "zoneInfo")

    override fun toString(): String = "GeneratedJsonAdapter(${"GeoTriggerEvent"})"

    override fun fromJson(reader: JsonReader): GeoTriggerEvent? {
        reader.beginObject()
        var notificationType: NotificationType? = null
        var appInfo: AppInfo? = null
        var triggerEvents: List<TriggerEvent>? = null
        var installRef: UUID? = null
        var projectId: UUID? = null
        var deviceInfo: DeviceInfo? = null
        var triggerChainId: UUID? = null
        var zoneInfo: NotificationZoneInfo? = null
        while (reader.hasNext()) {
            // selectName returns -1 for any key not in options.
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Skipping both the name and its value keeps the reader in step, so an extra
                    // key such as "debug":{...} is ignored and later keys still decode.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A key present with a JSON null makes the delegate return null, which fails
                    // here with unexpectedNull, while an absent key is only caught after
                    // endObject.
                    notificationType =
                        this.notificationTypeAdapter.fromJson(reader)
                    if (notificationType == null) {
                        throw Util.unexpectedNull("notificationType", "notificationType",
                            reader)
                    }
                }
                1 -> {
                    appInfo = this.appInfoAdapter.fromJson(reader)
                    if (appInfo == null) {
                        throw Util.unexpectedNull("appInfo", "appInfo", reader)
                    }
                }
                2 -> {
                    triggerEvents = this.listOfTriggerEventAdapter.fromJson(reader)
                    if (triggerEvents == null) {
                        throw Util.unexpectedNull("triggerEvents", "triggerEvents", reader)
                    }
                }
                3 -> {
                    installRef = this.uuidAdapter.fromJson(reader)
                    if (installRef == null) {
                        throw Util.unexpectedNull("installRef", "installRef", reader)
                    }
                }
                4 -> {
                    // If a key appears twice, each branch simply overwrites its local, so the last
                    // value wins.
                    projectId = this.uuidAdapter.fromJson(reader)
                    if (projectId == null) {
                        throw Util.unexpectedNull("projectId", "projectId", reader)
                    }
                }
                5 -> {
                    deviceInfo = this.deviceInfoAdapter.fromJson(reader)
                    if (deviceInfo == null) {
                        throw Util.unexpectedNull("deviceInfo", "deviceInfo", reader)
                    }
                }
                6 -> {
                    triggerChainId = this.uuidAdapter.fromJson(reader)
                    if (triggerChainId == null) {
                        throw Util.unexpectedNull("triggerChainId", "triggerChainId", reader)
                    }
                }
                7 -> {
                    zoneInfo = this.notificationZoneInfoAdapter.fromJson(reader)
                    if (zoneInfo == null) {
                        throw Util.unexpectedNull("zoneInfo", "zoneInfo", reader)
                    }
                }
            }
        }
        reader.endObject()
        // These checks run only once the whole object is consumed. For example, input with seven
        // keys and no "zoneInfo" passes every check until the last and then throws missingProperty
        // for zoneInfo.
        if (notificationType == null) {
            throw Util.missingProperty("notificationType", "notificationType", reader)
        }
        if (appInfo == null) {
            throw Util.missingProperty("appInfo", "appInfo", reader)
        }
        if (triggerEvents == null) {
            throw Util.missingProperty("triggerEvents", "triggerEvents", reader)
        }
        if (installRef == null) {
            throw Util.missingProperty("installRef", "installRef", reader)
        }
        if (projectId == null) {
            throw Util.missingProperty("projectId", "projectId", reader)
        }
        if (deviceInfo == null) {
            throw Util.missingProperty("deviceInfo", "deviceInfo", reader)
        }
        if (triggerChainId == null) {
            throw Util.missingProperty("triggerChainId", "triggerChainId", reader)
        }
        if (zoneInfo == null) {
            throw Util.missingProperty("zoneInfo", "zoneInfo", reader)
        }
        // By now every local has been checked non-null, so Kotlin smart-casts them to the non-null
        // parameter types.
        return GeoTriggerEvent(notificationType, appInfo, triggerEvents, installRef, projectId,
            deviceInfo, triggerChainId, zoneInfo)
    }

    override fun toJson(writer: JsonWriter, value_: GeoTriggerEvent?) {
        if (value_ == null) {
            // A null event cannot be written directly, so callers that need a JSON null must use
            // the nullSafe() wrapper.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All eight fields are always written, in the same order as options, and no null values
        // are emitted.
        writer.beginObject()
        writer.name("notificationType")
        this.notificationTypeAdapter.toJson(writer, value_.notificationType)
        writer.name("appInfo")
        this.appInfoAdapter.toJson(writer, value_.appInfo)
        writer.name("triggerEvents")
        this.listOfTriggerEventAdapter.toJson(writer, value_.triggerEvents)
        writer.name("installRef")
        this.uuidAdapter.toJson(writer, value_.installRef)
        writer.name("projectId")
        this.uuidAdapter.toJson(writer, value_.projectId)
        writer.name("deviceInfo")
        this.deviceInfoAdapter.toJson(writer, value_.deviceInfo)
        writer.name("triggerChainId")
        this.uuidAdapter.toJson(writer, value_.triggerChainId)
        writer.name("zoneInfo")
        this.notificationZoneInfoAdapter.toJson(writer, value_.zoneInfo)
        writer.endObject()
    }
}
