/*
 * Holds one location notification, with its type, app and device info, trigger events, IDs and
 * zone info. It travels as JSON through the shared Moshi instance or through a Parcel. entryEvent
 * and exitEvent each take the first trigger event of the matching type and cast it to its concrete
 * subtype. writeToParcel and createFromParcel must keep the same field order, because the parcel
 * stores no field names.
 */
package au.com.melmeren.point.net.engine.event

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.data.DataModule
import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * Notification event received when a location event occurs.
 *
 */
@JsonClass(generateAdapter = true)
class GeoTriggerEvent(
        val notificationType: NotificationType,
        val appInfo: AppInfo,
        val triggerEvents: List<TriggerEvent>,
        val installRef: UUID,
        val projectId: UUID,
        val deviceInfo: DeviceInfo,
        val triggerChainId: UUID,
        val zoneInfo: NotificationZoneInfo
) : Parcelable {

    /**
     * Returns the first [fence entered][au.com.melmeren.point.net.engine.event.TriggerEvent.FenceEnteredEvent] event, or null.
     */
    fun entryEvent(): TriggerEvent.FenceEnteredEvent? =
            triggerEvents.firstOrNull { it.eventType == TriggerEvent.Type.FENCE_ENTERED }
        as TriggerEvent.FenceEnteredEvent?

    /**
     * Returns the first [fence exited][au.com.melmeren.point.net.engine.event.TriggerEvent.FenceExitedEvent] event,
     * or null for entry notifications.
     */
    fun exitEvent(): TriggerEvent.FenceExitedEvent? =
            if (notificationType == NotificationType.ENTRY) {
                // Entry notifications return null here even when the list holds an exit event.
                null
            } else {
                triggerEvents.firstOrNull { it.eventType == TriggerEvent.Type.FENCE_EXITED }
                as TriggerEvent.FenceExitedEvent?
            }

    companion object CREATOR : Parcelable.Creator<GeoTriggerEvent> {
        override fun createFromParcel(parcel: Parcel): GeoTriggerEvent = with(parcel) {
            // Fields are read back in exactly the order writeToParcel wrote them. Changing one
            // side without the other misreads every field that follows.
            GeoTriggerEvent(
                    NotificationType.valueOf(parcel.readString()!!),
                    AppInfo.CREATOR.createFromParcel(parcel),
                    readInt().let { count ->
                        ArrayList<TriggerEvent>(count).apply {
                            repeat(count) {
                                // A null element throws from the !!.
                                add(readParcelable<TriggerEvent>(GeoTriggerEvent::class.java.classLoader)!!)
                            }
                        }
                    },
                    readSerializable() as UUID,
                    readSerializable() as UUID,
                    DeviceInfo.CREATOR.createFromParcel(parcel),
                    readSerializable() as UUID,
                    NotificationZoneInfo.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<GeoTriggerEvent?> = arrayOfNulls(size)
    }

    fun toJson (): String = DataModule.moshi.adapter(GeoTriggerEvent::class.java).toJson(this)

    /**
     * Every call to toString builds the JSON anew.
     */
    override fun toString(): String = toJson()

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(notificationType.name)
        appInfo.writeToParcel(this, flags)
        with(triggerEvents) {
            // The size goes first so that createFromParcel knows how many elements to read.
            writeInt(size)
            forEach { writeParcelable(it, flags) }
        }
        writeSerializable(installRef)
        writeSerializable(projectId)
        deviceInfo.writeToParcel(this, flags)
        writeSerializable(triggerChainId)
        zoneInfo.writeToParcel(this, flags)
    }

}
