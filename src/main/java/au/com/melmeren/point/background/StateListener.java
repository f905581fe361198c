/*
 * Callback pair notified when something starts and when it stops.
 */
package au.com.melmeren.point.background;

public interface StateListener {
    void onStart();

    void onStop();
}
