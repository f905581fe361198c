package au.com.melmeren.point.background;

/**
 * Notified when a mode is entered and when it is left.
 */
public interface ModeListener {
    void onEnter();

    void onExit();
}
