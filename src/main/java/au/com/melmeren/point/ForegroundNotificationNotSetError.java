/*
 * Fatal error with the foreground-notification-not-set code, whose reason text depends on the
 * Android version the code runs on. It keeps no fields, so parceling writes nothing and the
 * creator makes a new instance. That instance builds its text again each time getReason is called.
 */
package au.com.melmeren.point;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

public class ForegroundNotificationNotSetError extends BDError {

    @Override
    public String getReason() {
        // The message is built from three fixed pieces. The two API checks add extra wording only
        // on Android O (API 26) and later.
        String theReason = "Foreground Service Notification ";
        // On API 26 and up the text reads: Foreground Service Notification with a Channel Id
        // should be set using ServiceManager.setForegroundServiceNotification() in order to
        // trigger from background on Android O and above. Below API 26 both additions are skipped,
        // and the text ends after the method name with a trailing space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            theReason += "with a Channel Id ";
        }
        theReason += "should be set using ServiceManager.setForegroundServiceNotification() ";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            theReason += "in order to trigger from background on Android O and above.";
        }
        return theReason;
    }

    @Override
    public int getErrorCode() {
        return BDError.ERROR_CODE_FOREGROUND_NOTIFICATION_NOT_SET;
    }

    @Override
    public boolean isFatal() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

    }

    public static final Parcelable.Creator<ForegroundNotificationNotSetError> CREATOR = new Parcelable.Creator<ForegroundNotificationNotSetError>() {

        @Override
        public ForegroundNotificationNotSetError createFromParcel(Parcel parcel) {
            return new ForegroundNotificationNotSetError();
        }

        @Override
        public ForegroundNotificationNotSetError[] newArray(int size) {
            return new ForegroundNotificationNotSetError[size];
        }
    };
}
