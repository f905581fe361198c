/*
 * Fatal error with a fixed reason and the tempo-already-running error code. It has no fields, so
 * writeToParcel writes nothing and the private Parcel constructor reads nothing. A received
 * instance reports the same reason, code and flag as a new one.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

public class TempoAlreadyInProgressError extends BDError {
    public TempoAlreadyInProgressError(){

    }

    @Override
    public String getReason() {
        return "Tempo already running";
    }

    @Override
    public boolean isFatal() {
        return true;
    }

    @Override
    public int getErrorCode()
    {

        return BDError.ERROR_CODE_TEMPO_ALREADY_RUNNING;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

    }

    // Creator
    public static final Parcelable.Creator<TempoAlreadyInProgressError> CREATOR
            = new Parcelable.Creator<TempoAlreadyInProgressError>() {
        public TempoAlreadyInProgressError createFromParcel(Parcel in) {
            return new TempoAlreadyInProgressError(in);
        }

        public TempoAlreadyInProgressError[] newArray(int size) {
            return new TempoAlreadyInProgressError[size];
        }
    };

    /**
     * Takes the Parcel only to match the creator's call. There is no data to read.
     */
    private TempoAlreadyInProgressError(Parcel in) {
    }

}
