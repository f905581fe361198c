/*
 * Carries a failure to persist to disk as a parcelable BDError that is fatal by default. Unlike
 * the other errors here, its error code is stored in a field set at construction rather than
 * computed by a getter.
 */
package au.com.melmeren.point

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

/**
 * BDError which represents an error when persisting to disk
 */
class BDPersistenceError constructor(
    override val reason: String,
    override val isFatal: Boolean = true
) : BDError() {

    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readBoolean())

    override val errorCode: Int = BDError.ERROR_CODE_PERSISTENCE_ERROR


    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dest.writeBoolean(isFatal)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BDPersistenceError> {
        /**
         * Below Q no flag was written, so the error is rebuilt as fatal, matching the constructor
         * default.
         */
        override fun createFromParcel(parcel: Parcel): BDPersistenceError {
            return BDPersistenceError(
                parcel.readString() ?: "",
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    parcel.readBoolean()
                } else {
                    true
                }
            )
        }

        override fun newArray(size: Int): Array<BDPersistenceError?> {
            return arrayOfNulls(size)
        }
    }

}
