/*
 * Manages one tracking session: creating the singleton sets the static active flag and starts
 * SdkConfig, and LocationEngine reads that flag to drop fixes while no session is running. A
 * service start promotes the service to the foreground and then begins the session, which logs the
 * battery level and registers a battery receiver. Ending the session unregisters the receiver and
 * cancels notifications and retries; active and instance are cleared only in SdkConfig's stop
 * callback, so a later getInstance builds a fresh session.
 */
package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import au.com.melmeren.point.BDGeoTriggerError;
import au.com.melmeren.point.PointUtils;
import au.com.melmeren.point.background.BackgroundNotificationManager;
import au.com.melmeren.point.background.NotificationRetryScheduler;

/**
 * Session lifecycle: starts the foreground service, logs battery levels
 * and tears the session down.
 */

final class TrackingSession {

        private static TrackingSession instance;
        private final SdkConfig settings;
        /**
         * The application context is kept, so the receiver and logging do not depend on the
         * caller's lifetime.
         */
        private Context context;
        private BroadcastReceiver batteryReceiver;
        /**
         * Set true on creation, service start and resume, and false only when SdkConfig finishes
         * stopping.
         */
        static boolean active;
        static boolean verbose = false;

        /**
         * SdkConfig starts as soon as the first getInstance call builds the session.
         */
        private TrackingSession(Context context) {
                active = true;
                this.context = context.getApplicationContext();
                settings = SdkConfig.getInstance(context);
                settings.start(this.context);
                SessionLog.log("Acme service created.", context, true, true);
        }

        public static void setVerbose(boolean verbose) {
                TrackingSession.verbose = verbose;
        }

        void onServiceStarted(Service service) {
                active = true;
                // Foreground promotion runs before the session begins.
                startForeground(service);
                beginSession();
        }

        void onServiceStopped(Service service) {
                endSession();
        }

        void onSessionResumed() {
                active = true;
                beginSession();
        }

        void onSessionStopped() {
                endSession();
        }

        public static TrackingSession getInstance(Context context) {
                if (instance == null) {
                        instance = new TrackingSession(context);
                }
                return instance;
        }

        /**
         * Battery logging stops at once, but active and instance are cleared only when
         * SdkConfig finishes stopping, so fixes can still be processed until then.
         */
        private void endSession() {
                SessionLog.log("SDK_Device_Battery_Level_End," + PointUtils.batteryLevel(context), context, true, true);
                if (batteryReceiver != null) {
                        context.unregisterReceiver(batteryReceiver);
                        batteryReceiver = null;
                }
                SessionLog.log("SDK_Session_End", context, true, true);
                BackgroundNotificationManager backgroundNotificationManager = new BackgroundNotificationManager(context);
                backgroundNotificationManager.cancelNotifications();
                NotificationRetryScheduler notificationRetryScheduler = new NotificationRetryScheduler(context);
                notificationRetryScheduler.cancelRetry();
                settings.stop(()-> {
                        active = false;
                        instance = null;
                });
        }

        private void beginSession() {
                SessionLog.log("SDK_Session_Begin", context, true, true);
                SessionLog.log("SDK_Device_Battery_Level_Begin," + PointUtils.batteryLevel(context), context, true, true);

                // The null check keeps repeated begins from registering a second receiver;
                // endSession clears the field so the next begin registers again.
                if (batteryReceiver == null) {
                        batteryReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                        // Logs level 0 when the intent lacks the level extra.
                                        SessionLog.log("SDK_Battery_Level_Change," + intent.getIntExtra("level", 0), context, true, true);
                                }

                                @Override
                                public String toString() {
                                        return "Battery receiver";
                                }
                        };
                        // Battery-changed is a sticky broadcast, so the receiver also gets the
                        // current value as soon as it is registered.
                        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                }
        }

        private void startForeground(Service service) {
        // The nested condition returns early only below API 26 when the worker is not in the
        // foreground; on API 26 and above the method always goes on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        if (!ServiceManagerWorker.getInstance(context).isForeground())
                return;

        Notification notification = ServiceManagerWorker.getInstance(context).getNotification();
        // Without a notification nothing is done. If starting the foreground service throws, a
        // geo-trigger error is broadcast instead of the exception escaping.
        if (notification != null) {
                try {
                        service.startForeground(ServiceManagerWorker.getInstance(context)
                        .getGeoTriggerNotificationId(), notification);
                } catch (Exception e) {
                        PointUtils.broadcastError(new BDGeoTriggerError("GeoTriggering Foreground Service " +
                        "cannot be started from background", true), context);
                }
        }
        }
}
