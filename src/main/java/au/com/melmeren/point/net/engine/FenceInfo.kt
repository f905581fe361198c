/*
 * Carries one fence across component boundaries by writing its fields to a Parcel in a fixed
 * order: id, name, application id, geometry, description. CREATOR reads them back in that same
 * order, so the two must change together. Every field is read with a non-null assertion, so a
 * parcel holding a null string throws while being read.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.model.geo.Geometry

/**
 * A fence as apps see it, inside a [ZoneInfo].
 */
data class FenceInfo(
    val id: String,
    val name: String,
    val applicationId: String,
    val geometry: Geometry,
    val description: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(applicationId)
        dest.writeParcelable(geometry, flags)
        dest.writeString(description)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FenceInfo> = object : Parcelable.Creator<FenceInfo> {
            override fun createFromParcel(source: Parcel): FenceInfo {
                return FenceInfo(
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readParcelable<Geometry>(Geometry::class.java.classLoader)!!,
                    source.readString()!!
                )
            }

            override fun newArray(size: Int): Array<FenceInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
