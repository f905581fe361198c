/*
 * Carries a geo-trigger failure as a parcelable BDError that is not fatal unless told so. As a
 * data class, its equals, hashCode and copy come from the reason and the fatal flag.
 */
package au.com.melmeren.point

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

/**
 * BDError which represents a GeoTrigger error
 */
data class BDGeoTriggerError constructor(
    override val reason: String,
    override val isFatal: Boolean = false
) : BDError() {

    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readBoolean())

    override val errorCode: Int
        get() = BDError.ERROR_CODE_GEO_TRIGGER_ERROR


    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dest.writeBoolean(isFatal)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BDGeoTriggerError> {
        /**
         * Reads the reason first, in the order it was written, and turns null into an empty
         * string. The fatal flag is read only on Q and later, where writeToParcel wrote it, and is
         * false below that.
         */
        override fun createFromParcel(parcel: Parcel): BDGeoTriggerError {
            return BDGeoTriggerError(
                parcel.readString() ?: "",
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    parcel.readBoolean()
                } else {
                    false
                }
            )
        }

        override fun newArray(size: Int): Array<BDGeoTriggerError?> {
            return arrayOfNulls(size)
        }
    }

}
