package au.com.melmeren.point.net.engine;

/**
 * Callbacks keyed by zone id for entry, exit and change.
 */
public interface ZoneListener {
    public void onZoneEntered(String zoneId);
    public void onZoneExited(String zoneId);
    public void onZoneChanged(String zoneId);
}
