package au.com.melmeren.point.background;

/**
 * Has a single callback, invoked when a timeout occurs.
 */
public interface TimeoutListener {
    void onTimeout();
}
