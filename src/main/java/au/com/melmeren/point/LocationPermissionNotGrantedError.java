/*
 * Fatal error for location permissions that are not granted, with the matching error code. The
 * reason starts as a fixed message and is the only value sent through a Parcel. The public Parcel
 * constructor reads it back, so a received instance reports whatever text was written.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

public class LocationPermissionNotGrantedError extends BDError {

    /**
     * Initial value for instances made with the no-argument constructor. The Parcel constructor
     * overwrites it.
     */
    private String reason = "Permissions to use location services are not granted. Please check and request for location services permission.";

    public LocationPermissionNotGrantedError() { }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public boolean isFatal() {
        return true;
    }

    @Override
    public int getErrorCode()
    {
        return BDError.ERROR_CODE_LOCATION_SERVICE_PERMISSIONS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(reason);
    }

    public LocationPermissionNotGrantedError(Parcel parcel){
        // Must read exactly the one string that writeToParcel wrote.
        this.reason = parcel.readString();
    }

    public static final Parcelable.Creator<LocationPermissionNotGrantedError> CREATOR
            = new Parcelable.Creator<LocationPermissionNotGrantedError>() {
        public LocationPermissionNotGrantedError createFromParcel(Parcel in) {
            return new LocationPermissionNotGrantedError(in);
        }

        public LocationPermissionNotGrantedError[] newArray(int size) {
            return new LocationPermissionNotGrantedError[size];
        }
    };
}
