package au.com.melmeren.point.net.engine;

/**
 * Receives the endpoint URLs of a refreshed global config.
 */
public interface ZoneListener {
    public void onPointApiUrlChanged(String pointApiUrl);
    public void onNotificationUrlChanged(String notificationUrl);
    public void onConfigUrlChanged(String configUrl);
}
