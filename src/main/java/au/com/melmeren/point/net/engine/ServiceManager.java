package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.content.Context;

import au.com.melmeren.point.BDAuthenticationError;

import java.util.ArrayList;
import java.util.Map;

/**
 * Main class for the SDK allowing initialization, reset, zone settings and the foreground
 * service notification to be controlled.
 */
@SuppressWarnings("MissingPermission")
public final class ServiceManager {

    private static final String TAG = "ServiceManager";
    /**
     * The singleton is created lazily. The first caller's context is kept and later contexts are
     * ignored.
     */
    private static ServiceManager instance = null;
    private final ServiceManagerWorker serviceManagerWorker;
    private SdkPreferences preferencesHelper;

    /**
     * Only a non-null context sets preferencesHelper, and it uses the application context.
     */
    private ServiceManager(Context context) {
        if (context != null) {
            preferencesHelper = SdkPreferences.Companion.getInstance(context.getApplicationContext());
        }
        serviceManagerWorker = ServiceManagerWorker.getInstance(context);
    }


    public static ServiceManager getInstance(Context context) {
        if (instance == null)
            instance = new ServiceManager(context);
        return instance;
    }

    /**
     * Creates the singleton without a context, or returns the existing one if it is already built.
     */
    static ServiceManager getTestInstance() {
        if (instance == null)
            instance = new ServiceManager(null);
        return instance;
    }

    /**
     * Custom event data is added to all subsequent event transmissions sent to the api.
     *
     * @return null for no custom event transmitted with event.
     */
    public Map<String, String> getCustomEventMetaData() {
        return serviceManagerWorker.getCustomEventMetaData();
    }

    /**
     * Custom event data is added to all subsequent event transmissions sent to the api.
     *
     * @param customEventData null or map containing meta data.
     */
    public void setCustomEventMetaData(Map<String, String> customEventData) {
        serviceManagerWorker.setCustomEventMetaData(customEventData);
    }


    /**
     * Initializes the SDK; the listener receives the result.
     *
     * @param apiKey   The key identifying the application.
     * @param listener Informed when initialization has finished.
     */
    public void initialize(String apiKey,
                                InitializationResultListener listener) {

        // A second call does not re-initialize; the listener receives an error instead.
        if (!isBluedotServiceInitialized()) {
            serviceManagerWorker.initialize(apiKey, listener);
        } else {
            listener.onInitializationFinished(
                    new BDAuthenticationError("Bluedot SDK already initialized", true));
        }
    }

    public void initialize(
            String apiKey,
            String configUrl,
            InitializationResultListener listener) {
        // The config URL is stored only before initialization, and it is stored before delegating
        // to the two-argument overload, which checks again.
        if (!isBluedotServiceInitialized()) {
            preferencesHelper.setGlobalConfigUrl(configUrl);
            initialize(apiKey, listener);
        } else {
            listener.onInitializationFinished(
                    new BDAuthenticationError("Bluedot SDK already initialized", true));
        }
    }

    public String getInstallRef() {
        return serviceManagerWorker.getInstallId();
    }

    /**
     * Fetch the current SDK version.
     * <p>
     * Returned in the format: major.minor.build
     *
     * @return String sdkVersion.
     */
    public String getSdkVersion() {
        // This is a fixed string and is not read from build metadata.
        return "16.1.0";
    }

    /**
     * Return if the BlueDot Service of the app was initialized successfully
     *
     * @return true iff the service was initialized successfully
     */
    public boolean isBluedotServiceInitialized() {
        return serviceManagerWorker.isInitialized();
    }

    /**
     * Whether the application has disabled the given zone.
     *
     * @param zone The zone to look up.
     * @return true if the zone is disabled by the application.
     */
    public boolean isZoneDisabledByApplication(String zone) {
        // A zone counts as disabled when a stored preference exists for its key.
        return serviceManagerWorker.isZoneDisabled(zone);
    }

    /**
     * Resets the SDK; the listener is invoked on response from reset.
     *
     * @param listener receives the result of the reset.
     */
    public void reset(ResetResultReceiver listener) {
        serviceManagerWorker.reset(listener);
    }

    /**
     * Set a {@link Notification} rather than using the default service
     * notification from the SDK.
     */
    public void setForegroundServiceNotification(Notification notification, boolean stateRunning) {
        // On API 26 and above, the service falls back to default start handling while no
        // notification is set.
        serviceManagerWorker.setNotification(notification, stateRunning);
    }

    /**
     * Specify the resource ID used for the SDK's notification.
     *
     * @param resourceID resource that will be used by the SDK.
     */
    public void setNotificationIDResourceID(int resourceID) {
        serviceManagerWorker.setGeoTriggerNotificationId(resourceID);
    }

    /**
     * Get the most recently downloaded {@link ZoneInfo} list.
     *
     * @return The last downloaded set.
     */
    public ArrayList<ZoneInfo> getZonesAndFences() {
        return serviceManagerWorker.getZones();
    }

    /**
     * Sets the list of downloaded zones.
     *
     * @param zones The zones to store.
     */
    protected void setZoneInfos(ArrayList<ZoneInfo> zones) {
        serviceManagerWorker.setZones(zones);
    }

    /**
     * Allow an application to enable or disable a zone on the local device.
     *
     * @param zone    The zone to change.
     * @param allowed flag stored for the zone.
     */
    public void setZoneDisableByApplication(String zone, boolean allowed) {
        // The flag is passed unchanged to setZoneDisabled.
        serviceManagerWorker.setZoneDisabled(zone, allowed);
    }
}
