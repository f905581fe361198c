/*
 * Keeps the two most recently pushed locations in static fields and derives a speed estimate from
 * them. calculateSpeed returns NaN for both speed and error until at least two locations have been
 * pushed.
 */
package au.com.melmeren.point.net.engine;

import android.location.Location;

public final class SpeedTracker {
    public static final SpeedTracker instance = new SpeedTracker();
    private static Location previousLocation;
    private static Location lastLocation;

    private SpeedTracker () {
        super();
    }

    public static final void pushLocation(Location location) {
        previousLocation = lastLocation;
        lastLocation = location;
    }

    public static final Speed calculateSpeed() {
        Location previous = previousLocation;
        Location last = lastLocation;

        if (previous != null && last != null) {
            // Clamped to at least 1 ms, as in LocationEngine.computeSpeed, so equal timestamps do
            // not give an infinite speed.
            long millis = Math.max(1L, last.getTime() - previous.getTime());
            // Distance in metres over elapsed milliseconds, scaled to metres per second; for
            // example, 50 m over 10000 ms gives 5.
            float speed = (previous.distanceTo(last) * 1000) / millis;
            // For example, accuracies of 10 and 15 give an error of 50; -1 means at least one
            // location lacks an accuracy.
            float error = previous.hasAccuracy() && last.hasAccuracy()
                    ? 2 * (previous.getAccuracy() + last.getAccuracy())
                    : -1;
            return new Speed(speed, error);
        }

        return new Speed(Float.NaN, Float.NaN);
    }
}
