/*
 * Converts TempoEventNotification objects to and from JSON objects with Moshi, using one key per
 * property. Reading runs a single loop that matches each key against options by position and hands
 * the value to the matching child adapter. The object is built only after the whole JSON object
 * has been read. Writing emits all eight keys in a fixed order. The child adapters are built once
 * in the constructor from the supplied Moshi, and both directions use them.
 */
package au.com.melmeren.point.net.engine.event

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.UUID
import org.threeten.bp.Instant

class TempoEventNotificationJsonAdapter(
        moshi: Moshi
) : JsonAdapter<TempoEventNotification>() {
    /**
     * Each name's index here is its branch number in fromJson's when. Inserting or reordering a
     * name therefore shifts every later case: "projectId" is index 5 and must stay paired with
     * case 5.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("notificationType", "appInfo",
            "triggerEvents", "installRef", "deviceInfo", "projectId", "submissionTime",
            "triggerChainId")

    private val notificationTypeAdapter: JsonAdapter<NotificationType> =
            moshi.adapter(NotificationType::class.java, emptySet(), "notificationType")

    private val appInfoAdapter: JsonAdapter<AppInfo> =
            moshi.adapter(AppInfo::class.java, emptySet(), "appInfo")

    private val listOfTriggerEventAdapter: JsonAdapter<List<TriggerEvent>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TriggerEvent::class.java),
            emptySet(), "triggerEvents")

    /**
     * This one adapter serves installRef, projectId and triggerChainId; the "installRef" name only
     * labels this lookup.
     */
    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
            "installRef")

    private val deviceInfoAdapter: JsonAdapter<DeviceInfo> =
            moshi.adapter(DeviceInfo::class.java, emptySet(), "deviceInfo")

    private val instantAdapter: JsonAdapter<Instant> =
            moshi.adapter(Instant::class.java, emptySet(), "submissionTime")

    /**
     * The capacity of 44 is exactly the length of the text built here.
     */
    override fun toString(): String = buildString(44) {
            append("GeneratedJsonAdapter(").append("TempoEventNotification").append(')') }

    /**
     * Unknown keys are skipped. A key with an explicit null fails at once with unexpectedNull, and
     * a required key that never appears fails with missingProperty after the object is closed. If
     * a key repeats, the later value replaces the earlier one.
     */
    override fun fromJson(reader: JsonReader): TempoEventNotification {
        var notificationType: NotificationType? = null
        var appInfo: AppInfo? = null
        var triggerEvents: List<TriggerEvent>? = null
        var installRef: UUID? = null
        var deviceInfo: DeviceInfo? = null
        var projectId: UUID? = null
        var submissionTime: Instant? = null
        var triggerChainId: UUID? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returned -1, meaning the key is not in options, so both the name
                    // and its value are consumed and dropped, whatever the value's shape.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    notificationType = notificationTypeAdapter.fromJson(reader)
                    if (notificationType == null) {
                        throw Util.unexpectedNull("notificationType", "notificationType", reader)
                    }
                }
                1 -> {
                    appInfo = appInfoAdapter.fromJson(reader)
                    if (appInfo == null) {
                        throw Util.unexpectedNull("appInfo", "appInfo", reader)
                    }
                }
                2 -> {
                    triggerEvents = listOfTriggerEventAdapter.fromJson(reader)
                    if (triggerEvents == null) {
                        throw Util.unexpectedNull("triggerEvents", "triggerEvents", reader)
                    }
                }
                3 -> {
                    installRef = uUIDAdapter.fromJson(reader)
                    if (installRef == null) {
                        throw Util.unexpectedNull("installRef", "installRef", reader)
                    }
                }
                4 -> {
                    deviceInfo = deviceInfoAdapter.fromJson(reader)
                    if (deviceInfo == null) {
                        throw Util.unexpectedNull("deviceInfo", "deviceInfo", reader)
                    }
                }
                5 -> {
                    projectId = uUIDAdapter.fromJson(reader)
                    if (projectId == null) {
                        throw Util.unexpectedNull("projectId", "projectId", reader)
                    }
                }
                6 -> {
                    submissionTime = instantAdapter.fromJson(reader)
                    // Only an absent submissionTime falls back to the default; an explicit null is
                    // rejected here.
                    if (submissionTime == null) {
                        throw Util.unexpectedNull("submissionTime", "submissionTime", reader)
                    }
                }
                7 -> {
                    triggerChainId = uUIDAdapter.fromJson(reader)
                    if (triggerChainId == null) {
                        throw Util.unexpectedNull("triggerChainId", "triggerChainId", reader)
                    }
                }
            }
        }
        reader.endObject()

        // The checks run in this order, so when several keys are missing only the first one in
        // this list is reported. For example, a body lacking both appInfo and projectId fails on
        // appInfo. submissionTime is the one property not checked.
        var result: TempoEventNotification = if (notificationType == null) {
            throw  Util.missingProperty("notificationType", "notificationType", reader)
        } else if (appInfo == null) {
            throw  Util.missingProperty("appInfo", "appInfo", reader)
        } else if (triggerEvents == null) {
            throw  Util.missingProperty("triggerEvents", "triggerEvents", reader)
        } else if (installRef == null) {
            throw  Util.missingProperty("installRef", "installRef", reader)
        } else if (deviceInfo == null) {
            throw  Util.missingProperty("deviceInfo", "deviceInfo", reader)
        } else if (projectId == null) {
            throw  Util.missingProperty("projectId", "projectId", reader)
        } else if (triggerChainId == null) {
            throw  Util.missingProperty("triggerChainId", "triggerChainId", reader)
        } else {
            // A Kotlin default applies only when the argument is omitted, so the null case needs
            // its own call that leaves submissionTime out instead of passing null.
            if(submissionTime == null){
                // Missing submissionTime falls back to the constructor's default value
                TempoEventNotification(
                        notificationType = notificationType,
                        appInfo = appInfo,
                        triggerEvents = triggerEvents,
                        installRef = installRef,
                        deviceInfo = deviceInfo,
                        projectId = projectId,
                        triggerChainId = triggerChainId)
            } else {
                TempoEventNotification(
                        notificationType = notificationType,
                        appInfo = appInfo,
                        triggerEvents = triggerEvents,
                        installRef = installRef,
                        deviceInfo = deviceInfo,
                        projectId = projectId,
                        submissionTime = submissionTime,
                        triggerChainId = triggerChainId)
            }
        }

        return result
    }

    /**
     * Every property is written, including submissionTime, in the same order as options. A null
     * value is refused, so callers that need null support must use nullSafe() on this adapter.
     */
    override fun toJson(writer: JsonWriter, value: TempoEventNotification?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("notificationType")
        notificationTypeAdapter.toJson(writer, value.notificationType)
        writer.name("appInfo")
        appInfoAdapter.toJson(writer, value.appInfo)
        writer.name("triggerEvents")
        listOfTriggerEventAdapter.toJson(writer, value.triggerEvents)
        writer.name("installRef")
        uUIDAdapter.toJson(writer, value.installRef)
        writer.name("deviceInfo")
        deviceInfoAdapter.toJson(writer, value.deviceInfo)
        writer.name("projectId")
        uUIDAdapter.toJson(writer, value.projectId)
        writer.name("submissionTime")
        instantAdapter.toJson(writer, value.submissionTime)
        writer.name("triggerChainId")
        uUIDAdapter.toJson(writer, value.triggerChainId)
        writer.endObject()
    }
}
