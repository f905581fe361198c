/*
 * Non-fatal error for a failed rule download, carrying a reason supplied by the caller and the
 * rule download error code. The reason is the only state. It is written as one string to a Parcel
 * and read back by the private Parcel constructor through CREATOR.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

/**
 * An error that provides some information on rule download errors.
 */
public class RuleDownloadError extends BDError
{
    private String reason;

    public RuleDownloadError(String reason) {
        this.reason = reason;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public boolean isFatal() {
        return false;
    }

    @Override
    public int getErrorCode()
    {
        return BDError.ERROR_CODE_RULE_DOWNLOAD_ERROR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes and reads must match, one string each way, read back in the private constructor
        // below.
        parcel.writeString(reason);
    }

    public static final Parcelable.Creator<RuleDownloadError> CREATOR
            = new Parcelable.Creator<RuleDownloadError>() {
        public RuleDownloadError createFromParcel(Parcel in) {
            return new RuleDownloadError(in);
        }

        public RuleDownloadError[] newArray(int size) {
            return new RuleDownloadError[size];
        }
    };

    private RuleDownloadError(Parcel in) {
        this.reason = in.readString();
    }
}
