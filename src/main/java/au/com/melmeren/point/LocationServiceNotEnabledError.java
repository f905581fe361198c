/*
 * Location-services error whose fatal flag is chosen by the caller and whose reason is either the
 * default message or text supplied by the caller. Both values go through a Parcel, the flag as an
 * int. The private Parcel constructor reads them back in the order they were written.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

/**
 * An error that provides some information on location service related errors.
 */
public class LocationServiceNotEnabledError extends BDError
{

    private String reason = "Location services must be enabled to provide full functionality. Please enable both GPS and network location.";
    private boolean isFatal;

    /**
     * Keeps the default reason text and sets only the flag.
     */
    public LocationServiceNotEnabledError(boolean isFatal) {
        this.isFatal = isFatal;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public boolean isFatal(){ return isFatal; }

    @Override
    public int getErrorCode()
    {
        return BDError.ERROR_CODE_LOCATION_SERVICE_NOT_ENABLED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(reason);
        // The flag is written as 1 or 0. On reading, only exactly 1 counts as fatal, so the write
        // and read must stay in step.
        parcel.writeInt(isFatal ? 1 : 0);
    }

    /**
     * Replaces the default reason with the caller's text.
     */
    public LocationServiceNotEnabledError(String reason, boolean isFatal) {
        this.reason = reason;
        this.isFatal = isFatal;
    }

    private LocationServiceNotEnabledError(Parcel in) {
        this.reason = in.readString();
        this.isFatal = in.readInt() == 1;
    }

    public static final Parcelable.Creator<LocationServiceNotEnabledError> CREATOR
            = new Parcelable.Creator<LocationServiceNotEnabledError>() {
        public LocationServiceNotEnabledError createFromParcel(Parcel in) {
            return new LocationServiceNotEnabledError(in);
        }

        public LocationServiceNotEnabledError[] newArray(int size) {
            return new LocationServiceNotEnabledError[size];
        }
    };
}
