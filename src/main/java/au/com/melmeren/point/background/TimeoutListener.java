package au.com.melmeren.point.background;

/**
 * Schedules another attempt at sending the notifications that are still stored.
 */
public interface TimeoutListener {
    void scheduleRetry();
}
