/*
 * Holds a zone's id, name and string map, which can be turned into JSON through the shared Moshi
 * instance or passed between Android components in a Parcel.
 */
package au.com.melmeren.point.net.engine.event

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.data.DataModule
import com.squareup.moshi.JsonClass
import java.util.LinkedHashMap
import java.util.UUID

@JsonClass(generateAdapter = true)
data class NotificationZoneInfo(
    val id: UUID,
    val name: String,
    val customData: Map<String, String>
): Parcelable {
    fun toJson(): String = DataModule.moshi.adapter(NotificationZoneInfo::class.java).toJson(this)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order is id, name, entry count, then a key and a value per entry; createFromParcel
     * must read in exactly this order or fields shift.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(name)
        parcel.writeInt(customData.size)
        customData.forEach {
            parcel.writeString(it.key)
            parcel.writeString(it.value)
        }
    }

    /**
     * Android finds the creator through the static CREATOR field, which naming the companion
     * CREATOR provides.
     */
    companion object CREATOR : Parcelable.Creator<NotificationZoneInfo> {
        override fun createFromParcel(parcel: Parcel): NotificationZoneInfo {
            return NotificationZoneInfo(
                parcel.readSerializable() as UUID,
                parcel.readString() as String,
                LinkedHashMap<String, String>().also {
                    // The count read first sets how many key and value pairs follow; LinkedHashMap
                    // keeps them in the order they were written.
                    repeat(parcel.readInt()) { _ ->
                        it.put(parcel.readString()!!, parcel.readString()!!)
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<NotificationZoneInfo?> {
            return arrayOfNulls(size)
        }
    }
}
