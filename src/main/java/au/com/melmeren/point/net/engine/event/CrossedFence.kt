/*
 * Records one crossing of a named fence, with its time and location, and makes it sortable,
 * parcelable and convertible to a JSON string. Sorting goes by crossTime, while equality and
 * hashing go by fenceId alone, so two crossings of one fence at different times are equal yet sort
 * apart.
 */
package au.com.melmeren.point.net.engine.event

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.point.model.LocationDetails
import com.squareup.moshi.JsonClass
import org.threeten.bp.Instant

@JsonClass(generateAdapter = true)
data class CrossedFence(
        val fenceId: String,
        val fenceName: String,
        val crossTime: Instant,
        val location: LocationDetails
) : Comparable<CrossedFence>, Parcelable {
    override fun compareTo(other: CrossedFence): Int = crossTime.compareTo(other.crossTime)

    override fun describeContents(): Int = 0

    /**
     * Field order here must match the reads in Creator.createFromParcel; the location writes its
     * own fields after the three scalars.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fenceId)
        parcel.writeString(fenceName)
        parcel.writeSerializable(crossTime)
        location.writeToParcel(parcel, flags)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CrossedFence) return false
        if (fenceId != other.fenceId) return false
        return true
    }

    override fun hashCode(): Int {
        return fenceId.hashCode()
    }

    class Creator : Parcelable.Creator<CrossedFence> {
        /**
         * A null string in the parcel makes the !! throw NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel) = CrossedFence(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as Instant,
                LocationDetails.CREATOR.createFromParcel(parcel)
        )

        override fun newArray(size: Int): Array<CrossedFence?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CrossedFence> = Creator()
    }

    /**
     * Looks up the adapter from DataModule's Moshi on each call.
     */
    fun toJson(): String = DataModule.moshi.adapter(CrossedFence::class.java).toJson(this)
}
