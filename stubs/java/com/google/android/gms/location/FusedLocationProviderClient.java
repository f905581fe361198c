/*
 * Stand-in for the Play services location client, which cannot run off a device with the Play services app.
 * It hands every call on to the platform's android.location.LocationManager (simulated by Robolectric's
 * ShadowLocationManager): the platform's "fused" provider where the LocationManager has one, otherwise "gps"
 * for high accuracy and "network" for the other priorities. Without a location permission it throws
 * SecurityException, as the platform does on a device.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager manager;
    /** Platform listener registered for each callback, so removal finds it. */
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix the platform's providers know, or null. */
    public Task<Location> getLastLocation() {
        checkPermission();
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            // Picks the newest fix across every platform provider, while Play services returns the
            // fused provider's own last location.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return done(newest);
    }

    /** Completes with the next fix the platform reports. The SDK never cancels, so the token is not consulted. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        checkPermission();
        final Task<Location> task = new Task<>();
        // Unlike Play services, which completes with null when no current fix can be obtained,
        // this task stays pending and the listener stays registered until a fix arrives.
        manager.requestLocationUpdates(provider(priority), 0L, 0f, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                task.setResult(location);
            }
        }, Looper.getMainLooper());
        return task;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        checkPermission();
        // Each platform fix becomes its own one-item result, so fixes batched by
        // maxUpdateDelayMillis arrive separately. Play services delivers such a batch in one
        // LocationResult.
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        Handler handler = new Handler(looper);
        synchronized (listeners) {
            LocationListener previous = listeners.remove(callback);
            if (previous != null) manager.removeUpdates(previous);
            manager.requestLocationUpdates(provider(request.getPriority()), request.toPlatformRequest(), handler::post, listener);
            listeners.put(callback, listener);
        }
        return done(null);
    }

    /** The platform broadcasts each fix through the PendingIntent; LocationResult.extractResult reads it. */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        checkPermission();
        manager.requestLocationUpdates(provider(request.getPriority()), request.toPlatformRequest(), pendingIntent);
        return done(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) manager.removeUpdates(listener);
        return done(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        manager.removeUpdates(pendingIntent);
        return done(null);
    }

    private String provider(int priority) {
        if (manager.getAllProviders().contains(LocationManager.FUSED_PROVIDER)) return LocationManager.FUSED_PROVIDER;
        return priority == Priority.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    private void checkPermission() {
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) return;
        throw new SecurityException("No location permission granted");
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static <T> Task<T> done(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }
}
