package au.com.melmeren.point.net.engine;

/**
 * Receives the shake intensity once ShakeDetector detects motion.
 */
interface CoordinateListener {
    void onMotionDetected(double intensity);
}
