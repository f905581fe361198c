/*
 * Reports a problem found in the remote configuration as a parcelable BDError that defaults to
 * non-fatal. Only the reason is written to the parcel, with no Android version check, so a copy
 * rebuilt by the creator always has isFatal false, even if the sent error was fatal.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

/**
 * This error is returned when a problem is detected with the remote configuration
 */
class BDRemoteConfigError constructor(
        override val reason: String,
        override val isFatal: Boolean = false
) : BDError() {

    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override val errorCode: Int
        get() = BDError.ERROR_CODE_REMOTE_CONFIG_ERROR

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BDRemoteConfigError> {
        override fun createFromParcel(parcel: Parcel): BDRemoteConfigError {
            return BDRemoteConfigError(parcel)
        }

        override fun newArray(size: Int): Array<BDRemoteConfigError?> {
            return arrayOfNulls(size)
        }
    }

}
