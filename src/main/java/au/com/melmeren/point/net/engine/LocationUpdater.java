/*
 * Interface for starting and stopping location updates delivered to a LocationCallback at a
 * requested interval.
 */
package au.com.melmeren.point.net.engine;

import com.google.android.gms.location.LocationCallback;

public interface LocationUpdater {
    void requestLocationUpdates(LocationCallback callback, long interval);
    void removeLocationUpdates(LocationCallback callback);
}
