/*
 * Non-fatal error with a fixed reason and the custom metadata error code. It holds no state, so
 * nothing is written to a Parcel. Its creator builds a fresh instance, which reports the same
 * reason, code and flag as the one that was sent.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

/**
 * This class is used to specify that number of CustomEventMetaData fields exceeds 20.
 */
public class CustomEventMetaDataSetError extends BDError {
    @Override
    public String getReason() {
        return "Only 20 CustomEventMetaData fields are allowed";
    }

    @Override
    public int getErrorCode() {
        return BDError.ERROR_CODE_CUSTOM_METADATA_NOT_SET;
    }

    @Override
    public boolean isFatal() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There is nothing to write because every value is fixed in code. createFromParcel reads
     * nothing back to match.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {

    }

    public static final Parcelable.Creator<CustomEventMetaDataSetError> CREATOR = new Parcelable.Creator<CustomEventMetaDataSetError>() {
        @Override
        public CustomEventMetaDataSetError createFromParcel(Parcel parcel) {
            return new CustomEventMetaDataSetError();
        }

        @Override
        public CustomEventMetaDataSetError[] newArray(int size) {
            return new CustomEventMetaDataSetError[size];
        }
    };
}
