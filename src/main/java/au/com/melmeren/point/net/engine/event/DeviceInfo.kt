/*
 * Holds the device's OS name, OS version and device type, which default to "Android", the running
 * Android release and a model constant. It serializes to JSON through the shared Moshi instance
 * and also moves through a Parcel as three strings.
 */
package au.com.melmeren.point.net.engine.event

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.point.net.engine.PointServiceConstants
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceInfo(
    val os: String = "Android",
    val osVersion: String = Build.VERSION.RELEASE,
    val deviceType: String = PointServiceConstants.DEVICE_MODEL
) : Parcelable {

    fun toJson (): String = DataModule.moshi.adapter(DeviceInfo::class.java).toJson(this)

    companion object CREATOR : Parcelable.Creator<DeviceInfo> {
        // Reads the three strings in the same order writeToParcel writes them. A null string
        // throws from the !!, so the parcel must come from writeToParcel.
        override fun createFromParcel(parcel: Parcel): DeviceInfo = with(parcel) {
            DeviceInfo(readString()!!, readString()!!, readString()!!)
        }

        override fun newArray(size: Int): Array<DeviceInfo?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(os)
        writeString(osVersion)
        writeString(deviceType)
    }
}
