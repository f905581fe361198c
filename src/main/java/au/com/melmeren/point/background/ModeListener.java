package au.com.melmeren.point.background;

/**
 * Called back by PointScheduler when its location timers run out.
 */
public interface ModeListener {
    void resumeLocationUpdates();

    void checkStarvation();
}
