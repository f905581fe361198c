package au.com.melmeren.point.net.engine;

/**
 * Receives a changed distance in meters.
 */
interface CoordinateListener {
    void onDistanceChanged(double meters);
}
