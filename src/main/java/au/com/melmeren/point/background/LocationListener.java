/*
 * Callback contract delivering each location update as an Android Location.
 */
package au.com.melmeren.point.background;

import android.location.Location;

public interface LocationListener {
    void onLocationUpdate(Location bdPointLocation);
}
