/*
 * Fatal error reporting that the disk is full and a database cannot be created, with the disk-full
 * error code. Every value it returns is fixed, so it writes nothing to a Parcel and the creator
 * just returns a new instance.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

public class DiskFullError extends BDError {
    @Override
    public String getReason() {
        return "Disk full. Cannot create database.";
    }

    @Override
    public boolean isFatal() {
        return true;
    }

    @Override
    public int getErrorCode()
    {
        return BDError.ERROR_CODE_DISK_FULL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

    }

    public static final Parcelable.Creator<DiskFullError> CREATOR = new Parcelable.Creator<DiskFullError>() {

        @Override
        public DiskFullError createFromParcel(Parcel parcel) {
            return new DiskFullError();
        }

        @Override
        public DiskFullError[] newArray(int size) {
            return new DiskFullError[size];
        }
    };
}
