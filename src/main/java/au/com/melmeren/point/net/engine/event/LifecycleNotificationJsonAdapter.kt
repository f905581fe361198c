/*
 * Converts LifecycleNotification objects to and from JSON objects through Moshi. Each of the eight
 * JSON keys maps to one constructor argument, and a per-type adapter taken from the Moshi instance
 * at construction reads or writes it. fromJson fills local nullable slots while it scans the keys
 * and records in a bitmask which defaultable fields arrived. It then calls either the plain
 * constructor or a cached reflective one that lets Kotlin supply defaults. toJson writes every key
 * in a fixed order.
 */
package au.com.melmeren.point.net.engine.event

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor
import java.util.UUID
import org.threeten.bp.Instant

class LifecycleNotificationJsonAdapter(moshi: Moshi) : JsonAdapter<LifecycleNotification>() {
    /**
     * The order of names here fixes the indexes that selectName returns, so the when branches in
     * fromJson depend on it; inserting a name shifts every later branch.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("notificationType",
                    "appInfo",
                    "triggerEvents",
                    "installRef",
                    "deviceInfo",
                    "projectId",
                    "submissionTime",
                    "retryCount")

    /**
     * Each delegate is resolved once, here; the string argument names the property if the adapter
     * lookup fails.
     */
    private val notificationTypeAdapter: JsonAdapter<NotificationType> =
            moshi.adapter(NotificationType::class.java, emptySet(), "notificationType")
    private val appInfoAdapter: JsonAdapter<AppInfo> =
            moshi.adapter(AppInfo::class.java, emptySet(), "appInfo")
    private val listOfTriggerEventAdapter: JsonAdapter<List<TriggerEvent>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TriggerEvent::class.java), emptySet(),
                    "triggerEvents")
    /**
     * Shared by installRef and projectId, since both are UUIDs.
     */
    private val uUIDAdapter: JsonAdapter<UUID> =
            moshi.adapter(UUID::class.java, emptySet(), "installRef")
    private val deviceInfoAdapter: JsonAdapter<DeviceInfo> =
            moshi.adapter(DeviceInfo::class.java, emptySet(), "deviceInfo")
    private val instantAdapter: JsonAdapter<Instant> =
            moshi.adapter(Instant::class.java, emptySet(), "submissionTime")
    /**
     * Built for the primitive int class but typed as Int, so fromJson still checks its result for
     * null.
     */
    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "retryCount")

    @Volatile
    private var constructorRef: Constructor<LifecycleNotification>? = null

    override fun toString(): String {
        return buildString(43) {
            append("GeneratedJsonAdapter(")
            append("LifecycleNotification")
            append(')')
        }
    }

    /**
     * Unknown keys are skipped, a JSON null for any known key throws unexpectedNull, and a
     * repeated key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): LifecycleNotification {
        var notificationTypeOrNull: NotificationType? = null
        var appInfoOrNull: AppInfo? = null
        var triggerEventsOrNull: List<TriggerEvent>? = null
        var installRefOrNull: UUID? = null
        var deviceInfoOrNull: DeviceInfo? = null
        var projectIdOrNull: UUID? = null
        var submissionTimeOrNull: Instant? = null
        var retryCountOrNull: Int? = null
        reader.beginObject()
        // Starts with every bit set; bit 0 (notificationType) and bit 6 (submissionTime) are
        // cleared when those keys are read, and a bit still set later tells the constructor to use
        // that parameter's default. The other keys have no bit and are required.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    notificationTypeOrNull = notificationTypeAdapter.fromJson(reader)
                    if (notificationTypeOrNull == null) {
                        throw unexpectedNull("notificationType", "notificationType", reader)
                    }
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    appInfoOrNull = appInfoAdapter.fromJson(reader)
                    if (appInfoOrNull == null) {
                        throw unexpectedNull("appInfo", "appInfo", reader)
                    }
                }
                2 -> {
                    triggerEventsOrNull = listOfTriggerEventAdapter.fromJson(reader)
                    if (triggerEventsOrNull == null) {
                        throw unexpectedNull("triggerEvents", "triggerEvents", reader)
                    }
                }
                3 -> {
                    installRefOrNull = uUIDAdapter.fromJson(reader)
                    if (installRefOrNull == null) {
                        throw unexpectedNull("installRef", "installRef", reader)
                    }
                }
                4 -> {
                    deviceInfoOrNull = deviceInfoAdapter.fromJson(reader)
                    if (deviceInfoOrNull == null) {
                        throw unexpectedNull("deviceInfo", "deviceInfo", reader)
                    }
                }
                5 -> {
                    projectIdOrNull = uUIDAdapter.fromJson(reader)
                    if (projectIdOrNull == null) {
                        throw unexpectedNull("projectId", "projectId", reader)
                    }
                }
                6 -> {
                    submissionTimeOrNull = instantAdapter.fromJson(reader)
                    if (submissionTimeOrNull == null) {
                        throw unexpectedNull("submissionTime", "submissionTime", reader)
                    }
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    retryCountOrNull = intAdapter.fromJson(reader)
                    if (retryCountOrNull == null) {
                        throw unexpectedNull("retryCount", "retryCount", reader)
                    }
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFBE is -1 with bits 0 and 6 cleared (-1 & ~0x01 & ~0x40), so this branch runs
        // only when both defaultable keys were read, which is why the two casts below hold.
        if (mask0 == 0xFFFFFFBE.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return LifecycleNotification(
                    notificationType = notificationTypeOrNull as NotificationType,
                    appInfo = appInfoOrNull ?: throw missingProperty("appInfo", "appInfo", reader),
                    triggerEvents = triggerEventsOrNull ?: throw missingProperty("triggerEvents", "triggerEvents",
                            reader),
                    installRef = installRefOrNull ?: throw missingProperty("installRef", "installRef", reader),
                    deviceInfo = deviceInfoOrNull ?: throw missingProperty("deviceInfo", "deviceInfo", reader),
                    projectId = projectIdOrNull ?: throw missingProperty("projectId", "projectId", reader),
                    submissionTime = submissionTimeOrNull as Instant,
                    retryCount = retryCountOrNull ?: throw missingProperty("retryCount", "retryCount", reader)
            )
        } else {
            // Otherwise at least one default is needed, so the Kotlin default-arguments
            // constructor is looked up by its full parameter list and cached in constructorRef.
            @Suppress("DEPRECATION")
            val localConstructor: Constructor<LifecycleNotification> = this.constructorRef ?:
                    LifecycleNotification::class.java.getDeclaredConstructor(NotificationType::class.java,
                            AppInfo::class.java, List::class.java, UUID::class.java, DeviceInfo::class.java, UUID::class.java, Instant::class.java, Int::class.javaPrimitiveType,
                            UUID::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // Arguments follow the declared order: the eight values, null for the ninth UUID
            // parameter, mask0 as the defaults bitmask, and null for the marker. For example, with
            // submissionTime absent mask0 is 0xFFFFFFFE, so bit 6 is still set and the default
            // replaces the null passed for it. Bit 8 is never cleared, so the ninth parameter
            // always takes its default.
            return localConstructor.newInstance(
                    notificationTypeOrNull,
                    appInfoOrNull ?: throw missingProperty("appInfo", "appInfo", reader),
                    triggerEventsOrNull ?: throw missingProperty("triggerEvents", "triggerEvents",
                            reader),
                    installRefOrNull ?: throw missingProperty("installRef", "installRef", reader),
                    deviceInfoOrNull ?: throw missingProperty("deviceInfo", "deviceInfo", reader),
                    projectIdOrNull ?: throw missingProperty("projectId", "projectId", reader),
                    submissionTimeOrNull,
                    retryCountOrNull ?: throw missingProperty("retryCount", "retryCount", reader),
                    null,
                    mask0,
                    null)
        }
    }

    /**
     * Requires a non-null value and writes all eight keys in the same order as options, each
     * through its delegate, so the output never relies on defaults. Wrapping the adapter with
     * nullSafe lets a null be written instead of throwing.
     */
    override fun toJson(writer: JsonWriter, value_: LifecycleNotification?) {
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
        writer.name("deviceInfo")
        deviceInfoAdapter.toJson(writer, value_.deviceInfo)
        writer.name("projectId")
        uUIDAdapter.toJson(writer, value_.projectId)
        writer.name("submissionTime")
        instantAdapter.toJson(writer, value_.submissionTime)
        writer.name("retryCount")
        intAdapter.toJson(writer, value_.retryCount)
        writer.endObject()
    }
}
