/*
 * Fatal error with fixed reason text and the invalid destination id error code. All three values
 * come from code, so the object has no state. Parceling writes nothing, and CREATOR rebuilds the
 * object through a private Parcel constructor that reads nothing.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

/**
 * An error raised when Tempo cannot start because of an invalid destination id.
 */
public class TempoInvalidDestinationIdError extends BDError
{
    public TempoInvalidDestinationIdError() {
    }

    @Override
    public String getReason() {
        return "Invalid destinationId. Cannot start Tempo.";
    }

    @Override
    public boolean isFatal(){ return true; }

    @Override
    public int getErrorCode()
    {
        return BDError.ERROR_CODE_INVALID_DESTINATION_ID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

    }

    public static final Parcelable.Creator<TempoInvalidDestinationIdError> CREATOR
            = new Parcelable.Creator<TempoInvalidDestinationIdError>() {
        public TempoInvalidDestinationIdError createFromParcel(Parcel in) {
            return new TempoInvalidDestinationIdError(in);
        }

        public TempoInvalidDestinationIdError[] newArray(int size) {
            return new TempoInvalidDestinationIdError[size];
        }
    };

    /**
     * Gives the creator a constructor that takes a Parcel. Any read added here needs a matching
     * write in writeToParcel.
     */
    private TempoInvalidDestinationIdError(Parcel in) {
    }
}
