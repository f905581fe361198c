/*
 * Singleton that runs one tracking session. start checks location permission, WiFi and providers,
 * then startServices makes LocationEngine a listener of RuleUpdateRepository, starts location
 * updates and launches the services named in preferences. The pending flag records whether that
 * wiring has happened. stop waits for LocationEngine to reset and GeoRuleEngine to stop before
 * shutDown broadcasts the stop, stops services, destroys the repository and clears the singleton.
 * Errors go out as local broadcasts, and fatal ones also reset the ServiceManager.
 */
package au.com.melmeren.point.net.engine;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.melmeren.model.RemoteConfig;
import au.com.melmeren.model.UseCaseType;
import au.com.melmeren.point.BDNetworkError;
import au.com.melmeren.point.LocationPermissionNotGrantedError;
import au.com.melmeren.point.LocationServiceNotEnabledError;
import au.com.melmeren.point.Procedure;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

final class SdkConfig {
    private LocationEngine pointService;
    private GeoRuleEngine evalEngine;
    /**
     * Holds the LocationUpdateListeners added through addListener, RuleUpdateRepository among
     * them.
     */
    private final CopyOnWriteArrayList listeners;
    /**
     * True from construction until startServices runs; stop uses it to decide between immediate
     * shutdown and the reset chain.
     */
    private boolean pending;
    /**
     * Shared instance, cleared by shutDown so that the next getInstance creates a new one.
     */
    private static SdkConfig instance;
    private Context context;

    private SdkConfig(Context context) {
        // Stored as given; start replaces it with the context it receives.
        this.context = context;
        pending = true;
        listeners = new CopyOnWriteArrayList();
    }

    //wrapper method to make this class a singleton
    static SdkConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SdkConfig(context);
        }
        return instance;
    }


    /**
     * onStopped runs last, after the singleton is cleared, so a callback that calls getInstance
     * gets a fresh instance.
     */
    private void shutDown(Procedure onStopped) {
        SessionLog.log("Shutting down ControlEngine", context, true, true);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("bluedot_point_service_stopped"));
        stopServices();
        // Once started, the repository holds this session's LocationEngine as a listener; it is
        // dropped so a later start builds a fresh one.
        if (!pending) RuleUpdateRepository.getInstance(context).destroy();
        ServiceManagerWorker.getInstance(context).cleanUpGeoTriggering();
        instance = null;
        onStopped.invoke();
    }

    private void startServices() {
        // Guards the body so wiring and service start happen once per instance; pointService must
        // already be set, which start does just before calling.
        if (pending) {
            pending = false;
            RuleUpdateRepository.getInstance(context).addListener(pointService);
            RuleUpdateRepository.getInstance(context).startLocationUpdates();

            //Based on the useCaseType will select location fixes
            if(getRemoteConfig().getUseCaseType() == UseCaseType.AUTOMOTIVE){
                pointService.startFineUpdates();
            } else {
                pointService.startHighUpdates();
            }

            TrackingSession.active = true;
            startForegroundServices();
        }
    }

    /**
     * Service class names come from preferences; a name that does not resolve is skipped after
     * printing its stack trace, and a null set starts nothing.
     */
    private void startForegroundServices() {

        Set<String> services = SdkPreferences.Companion.getInstance(context).getServices();
        if (services == null) return;

        for (String serviceName : services) {
            try {
                Class<?> clazz = Class.forName(serviceName);
                context.startService(new Intent(context, clazz));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void resetServiceManager() {
        try {
            final ServiceManager serviceManager = ServiceManager.getInstance(context);
            // Errors raised during the reset are broadcast (a successful reset reports null, which
            // is not an error), and any exception is swallowed.
            serviceManager.reset(error -> { if (error != null) broadcastError(error); });
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirrors startForegroundServices, stopping each named service and skipping names that do not
     * resolve.
     */
    private void stopServices() {

        Set<String> services = SdkPreferences.Companion.getInstance(context).getServices();
        if(services == null)return;

        for (String serviceName : services) {
            try {
                Class<?> clazz = Class.forName(serviceName);
                context.stopService(new Intent(context, clazz));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without a LocationManager the failure is reported through onError. Without fine-location
     * permission, the error is broadcast, the service manager is reset and pending stays true.
     * Otherwise the WiFi and provider checks only broadcast warnings, and startup continues.
     */
    void start(Context context) {
        this.context = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                broadcastError(new LocationPermissionNotGrantedError());
                resetServiceManager();
            } else {
                checkWifiState();
                checkLocationProviders(locationManager);

                evalEngine = GeoRuleEngine.Companion.getInstance(context);
                pointService = LocationEngine.getInstance(context);
                startServices();
            }
        } else {
            onError(new BDNetworkError("Unable to start location engine Error#9912", true));
        }
    }

    void removeListener(LocationUpdateListener listener) {
        listeners.remove(listener);
    }

    CopyOnWriteArrayList getListeners() {
        return listeners;
    }

    private void broadcastError(BDError error) {
        Intent intent = new Intent("bluedot_point_service_error");
        // The error object travels as the "bluedot_error" extra.
        intent.putExtra("bluedot_error", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Without a context, falls back to the static cached-or-default config; with one, falls back
     * to a new default RemoteConfig when nothing is cached.
     */
    public RemoteConfig getRemoteConfig() {
            if (context == null) {
                return RemoteConfigCache.getConfigOrDefault();
            }

            RemoteConfig config = RemoteConfigCache.loadCached(context);

            // Return default config if no cached config is found
            if(config == null){
                return new RemoteConfig();
            }

            return config;
    }

    void stop(final Procedure onStopped) {
        // Nothing was started, so shutdown needs no engine reset.
        if (pending) {
            shutDown(onStopped);
        } else {
            SessionLog.log("Shutting down PointService", context, true, true);
            // GeoRuleEngine is stopped only after LocationEngine reports its reset, and shutDown
            // only after that stop completes.
            pointService.runWhenReset(() -> {
                SessionLog.log("Shutting down EvalEngine", context, true, true);
                evalEngine.stop(() -> {
                    shutDown(onStopped);
                    return Unit.INSTANCE;
                });
            });
        }
    }

    void onError(BDError error) {
        broadcastError(error);
        // Non-fatal errors are only broadcast; fatal ones also reset the service manager.
        if (error.isFatal()) {
            resetServiceManager();
        }
    }

    void addListener(LocationUpdateListener listener) {
        listeners.add(listener);
    }

    private void checkWifiState() {
        // Starts as a failure message, so a null WifiManager or an exception still produces a
        // warning; it is cleared only when WiFi or scan-always is on.
        String errorMessage = "Unable to assess WiFi state.";
        try {
            Context applicationContext = context.getApplicationContext();
            WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                boolean isWifiEnabled = wifiManager.isWifiEnabled();
                // For example, WiFi off with scan-always off gives the "Both..." message; WiFi off
                // with scan-always on gives no warning.
                if (!isWifiEnabled && !wifiManager.isScanAlwaysAvailable()) {
                    errorMessage = "Both WiFi and ScanAlwaysAvailable are disabled.";
                } else {
                    errorMessage = null;
                }
            }
        } catch (Exception ignored) {
        }
        if (errorMessage != null) {
            errorMessage += " It is recommended to enable WiFi or ScanAlwaysAvailable to improve location accuracy.";
            broadcastError(new LocationServiceNotEnabledError(errorMessage, false));
        }
    }

    private void checkLocationProviders(LocationManager locationManager) {
        // Warns when either the network or the GPS provider is disabled, not only when both are.
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            broadcastError(new LocationServiceNotEnabledError("Location services must be enabled to provide full functionality. Please enable both GPS and network location.", false));
        }
    }
}
