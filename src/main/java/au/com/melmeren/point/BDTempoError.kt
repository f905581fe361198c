/*
 * Wraps a Tempo failure as a parcelable BDError that is non-fatal by default. Parceling writes
 * only the reason, so an error created with isFatal true comes back from createFromParcel as
 * non-fatal, and a null reason becomes an empty string.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

/**
 * BDError which represents a Tempo error
 */
class BDTempoError constructor(
    override val reason: String,
    override val isFatal: Boolean = false
) : BDError() {

    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override val errorCode: Int
        get() = BDError.ERROR_CODE_TEMPO_ERROR

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BDTempoError> {
        override fun createFromParcel(parcel: Parcel): BDTempoError {
            return BDTempoError(parcel)
        }

        override fun newArray(size: Int): Array<BDTempoError?> {
            return arrayOfNulls(size)
        }
    }

}
