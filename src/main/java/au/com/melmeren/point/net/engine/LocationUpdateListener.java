package au.com.melmeren.point.net.engine;

import android.location.Location;

/**
 * Receives location updates from the location engine.
 */
public interface LocationUpdateListener {
	
        /**
         * Called when a new location is available.
         *
         * @param location New location object
         */
        void onLocationChanged(Location location);
}
