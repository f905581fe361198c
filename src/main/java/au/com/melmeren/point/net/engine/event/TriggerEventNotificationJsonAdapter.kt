/*
 * Converts TriggerEventNotification to and from JSON with Moshi, handing each field's value to an
 * adapter for that field's type. Reading matches each name against a fixed list of ten keys. It
 * keeps a bitmask of which defaulted field was seen, then either calls the constructor directly or
 * uses a cached reflective constructor so that Kotlin fills in the default for an absent
 * submissionTime. Writing emits all ten fields in one fixed order. The cached constructor is the
 * only state shared between calls.
 */
package au.com.melmeren.point.net.engine.event

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant
import java.lang.reflect.Constructor
import java.util.UUID

class TriggerEventNotificationJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEventNotification>() {
    /**
     * The index of each key here is the number that selectName returns in fromJson, so reordering
     * this list requires renumbering the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("notificationType", "appInfo", "triggerEvents", "installRef", "projectId", "deviceInfo", "submissionTime", "triggerChainId", "zoneInfo", "retryCount")

    private val notificationTypeAdapter: JsonAdapter<NotificationType> = moshi.adapter(NotificationType::class.java, emptySet(), "notificationType")

    private val appInfoAdapter: JsonAdapter<AppInfo> = moshi.adapter(AppInfo::class.java, emptySet(), "appInfo")

    private val listOfTriggerEventAdapter: JsonAdapter<List<TriggerEvent>> = moshi.adapter(Types.newParameterizedType(List::class.java, TriggerEvent::class.java), emptySet(), "triggerEvents")

    /**
     * One adapter serves installRef, projectId and triggerChainId because all three are UUIDs.
     */
    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(), "installRef")

    private val deviceInfoAdapter: JsonAdapter<DeviceInfo> = moshi.adapter(DeviceInfo::class.java, emptySet(), "deviceInfo")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, emptySet(), "submissionTime")

    private val notificationZoneInfoAdapter: JsonAdapter<NotificationZoneInfo> = moshi.adapter(NotificationZoneInfo::class.java, emptySet(), "zoneInfo")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "retryCount")

    /**
     * Filled on the first read that lacks submissionTime. Two threads racing on that first read
     * may each look the constructor up, and either result is stored.
     */
    @Volatile
    private var constructorRef: Constructor<TriggerEventNotification>? = null

    override fun toString(): String {
        // The capacity of 46 is only a sizing hint for the builder; the output is
        // "GeneratedJsonAdapter(TriggerEventNotification)".
        return buildString(46) {
            append("GeneratedJsonAdapter(")
            append("TriggerEventNotification")
            append(')')
        }
    }

    override fun fromJson(reader: JsonReader): TriggerEventNotification {
        var localConstructor: Constructor<TriggerEventNotification>? = constructorRef
        var notificationType: NotificationType? = null
        var appInfo: AppInfo? = null
        var triggerEvents: List<TriggerEvent>? = null
        var installRef: UUID? = null
        var projectId: UUID? = null
        var deviceInfo: DeviceInfo? = null
        var submissionTime: Instant? = null
        var triggerChainId: UUID? = null
        var zoneInfo: NotificationZoneInfo? = null
        var retryCount: Int? = null
        // All bits start set, meaning "use the default". Bit 6 (value 64) is the position of
        // submissionTime as the seventh constructor parameter, and it is cleared only when that
        // field is read.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for any field throws at once via unexpectedNull. A key
                    // that appears twice keeps its last value.
                    notificationType = notificationTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notificationType", "notificationType", reader)
                }
                1 -> {
                    appInfo = appInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appInfo", "appInfo", reader)
                }
                2 -> {
                    triggerEvents = listOfTriggerEventAdapter.fromJson(reader) ?: throw Util.unexpectedNull("triggerEvents", "triggerEvents", reader)
                }
                3 -> {
                    installRef = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("installRef", "installRef", reader)
                }
                4 -> {
                    projectId = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("projectId", "projectId", reader)
                }
                5 -> {
                    deviceInfo = deviceInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceInfo", "deviceInfo", reader)
                }
                6 -> {
                    submissionTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("submissionTime", "submissionTime", reader)
                    // Clearing bit 6 turns -1 into 0xffffffbf, which marks submissionTime as
                    // supplied.
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    triggerChainId = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("triggerChainId", "triggerChainId", reader)
                }
                8 -> {
                    zoneInfo = notificationZoneInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zoneInfo", "zoneInfo", reader)
                }
                9 -> {
                    retryCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("retryCount", "retryCount", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask equals 0xffffffbf exactly when submissionTime was read, so every parameter is
        // known and the ordinary constructor can be called without reflection.
        if (mask == 0xffffffbf.toInt()) {
            // The cast to Instant cannot fail here, because the mask bit is cleared only after a
            // non-null value was assigned. Any other field that is absent throws missingProperty
            // with the JSON path.
            @Suppress("UNCHECKED_CAST") return TriggerEventNotification(
                    notificationType = notificationType ?: throw Util.missingProperty("notificationType", "notificationType", reader),
                    appInfo = appInfo ?: throw Util.missingProperty("appInfo", "appInfo", reader),
                    triggerEvents = triggerEvents ?: throw Util.missingProperty("triggerEvents", "triggerEvents", reader),
                    installRef = installRef ?: throw Util.missingProperty("installRef", "installRef", reader),
                    projectId = projectId ?: throw Util.missingProperty("projectId", "projectId", reader),
                    deviceInfo = deviceInfo ?: throw Util.missingProperty("deviceInfo", "deviceInfo", reader),
                    submissionTime = submissionTime as Instant,
                    triggerChainId = triggerChainId ?: throw Util.missingProperty("triggerChainId", "triggerChainId", reader),
                    zoneInfo = zoneInfo ?: throw Util.missingProperty("zoneInfo", "zoneInfo", reader),
                    retryCount = retryCount ?: throw Util.missingProperty("retryCount", "retryCount", reader)
            )
        }
        var localConstructorReference: Constructor<TriggerEventNotification>? = localConstructor
        if (localConstructorReference == null) {
            // Looks up the synthetic defaults constructor: the ten declared parameters, then an
            // Int mask and the marker type. The second primitive Int is that mask, not retryCount.
            localConstructorReference = TriggerEventNotification::class.java.getDeclaredConstructor(NotificationType::class.java, AppInfo::class.java, List::class.java, UUID::class.java, UUID::class.java, DeviceInfo::class.java, Instant::class.java, UUID::class.java, NotificationZoneInfo::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructorReference
        }
        // submissionTime may be null here. With bit 6 still set in the mask, the constructor
        // ignores the passed value and uses the property's default. The required fields are still
        // checked and throw missingProperty if absent, just as in the direct path.
        return localConstructorReference.newInstance(
                notificationType ?: throw Util.missingProperty("notificationType", "notificationType", reader),
                appInfo ?: throw Util.missingProperty("appInfo", "appInfo", reader),
                triggerEvents ?: throw Util.missingProperty("triggerEvents", "triggerEvents", reader),
                installRef ?: throw Util.missingProperty("installRef", "installRef", reader),
                projectId ?: throw Util.missingProperty("projectId", "projectId", reader),
                deviceInfo ?: throw Util.missingProperty("deviceInfo", "deviceInfo", reader),
                submissionTime,
                triggerChainId ?: throw Util.missingProperty("triggerChainId", "triggerChainId", reader),
                zoneInfo ?: throw Util.missingProperty("zoneInfo", "zoneInfo", reader),
                retryCount ?: throw Util.missingProperty("retryCount", "retryCount", reader),
                mask,
                /*DefaultConstructorMarker*/null)
    }

    /**
     * A null value is rejected, so a nullable field must use this adapter wrapped by nullSafe().
     * Every property is written, including submissionTime even when it holds its default, so
     * reading the output back always takes the direct-constructor path.
     */
    override fun toJson(writer: JsonWriter, value_: TriggerEventNotification?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("notificationType")
        notificationTypeAdapter.toJson(writer, value_.notificationType)
        writer.name("appInfo")
        appInfoAdapter.toJson(writer, value_.appInfo)
        writer.name("triggerEvents")
        listOfTriggerEventAdapter.toJson(writer, value_.triggerEvents)
        writer.name("installRef")
        uUIDAdapter.toJson(writer, value_.installRef)
        writer.name("projectId")
        uUIDAdapter.toJson(writer, value_.projectId)
        writer.name("deviceInfo")
        deviceInfoAdapter.toJson(writer, value_.deviceInfo)
        writer.name("submissionTime")
        instantAdapter.toJson(writer, value_.submissionTime)
        writer.name("triggerChainId")
        uUIDAdapter.toJson(writer, value_.triggerChainId)
        writer.name("zoneInfo")
        notificationZoneInfoAdapter.toJson(writer, value_.zoneInfo)
        writer.name("retryCount")
        intAdapter.toJson(writer, value_.retryCount)
        writer.endObject()
    }
}
