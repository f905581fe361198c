/*
 * Network error carrying a reason and fatal flag supplied by the caller, with the network error
 * code. It is passed between Android components as a Parcelable.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

public class BDNetworkError extends BDError
{
    private String reason;
    private boolean isFatal;

    public BDNetworkError(String reason, boolean isFatal) {
        this.reason = reason;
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
        return BDError.ERROR_CODE_NETWORK;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(reason);
        // The flag is written as one byte, 1 for fatal and 0 otherwise. The private Parcel
        // constructor must read the string and then the byte in this same order.
        parcel.writeByte((byte) (isFatal ? 1 : 0));
    }

    /**
     * Required by Parcelable. It rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<BDNetworkError> CREATOR
            = new Parcelable.Creator<BDNetworkError>() {
        public BDNetworkError createFromParcel(Parcel in) {
            return new BDNetworkError(in);
        }

        public BDNetworkError[] newArray(int size) {
            return new BDNetworkError[size];
        }
    };

    private BDNetworkError(Parcel in) {
        this.reason = in.readString();
        // Any non-zero byte reads back as fatal.
        this.isFatal = in.readByte() != 0;
    }
}
