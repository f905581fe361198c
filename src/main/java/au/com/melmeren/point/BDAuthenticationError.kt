/*
 * Represents an authentication failure as a BDError that can travel inside an Intent as a
 * Parcelable. The fatal flag is written to and read from the parcel only on Android Q and later,
 * where Parcel has boolean calls. On older releases only the reason crosses, and the creator
 * rebuilds the error as fatal.
 */
package au.com.melmeren.point

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

/**
 * BDError which represents an error with the authentication of the application
 */
open class BDAuthenticationError constructor(
        override val reason: String,
        override val isFatal: Boolean = true) : BDError() {

    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readBoolean())

    override val errorCode: Int
        get() = BDError.ERROR_CODE_AUTHENTICATION_ERROR

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact runtime classes, so a subclass instance never equals a plain
        // BDAuthenticationError with the same reason.
        if (javaClass != other?.javaClass) return false

        other as BDAuthenticationError

        if (reason != other.reason) return false
        if (isFatal != other.isFatal) return false

        return true
    }

    /**
     * Hashes the reason only; equal objects share a reason, so this stays consistent with equals.
     */
    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dest.writeBoolean(isFatal)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BDAuthenticationError> {
        override fun createFromParcel(parcel: Parcel): BDAuthenticationError {
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                BDAuthenticationError(parcel)
            } else {
                BDAuthenticationError(parcel.readString() ?: "", true)
            }
        }

        override fun newArray(size: Int): Array<BDAuthenticationError?> {
            return arrayOfNulls(size)
        }
    }

}
