/*
 * Android Service whose onStartCommand chooses restart behaviour. A STOP action stops the session
 * and the service and returns not-sticky. A background_mode extra selects sticky with verbose
 * logging. A null intent, as Android delivers on a sticky restart, is also treated as sticky. The
 * TrackingSession obtained in onCreate is told when the service starts or stops. On API 26 and
 * above without a worker notification, the start goes to the superclass and the session is not
 * started.
 */
package au.com.melmeren.point.net.engine;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * {@link Service} run by the SDK; it is restarted as sticky when started in background mode.
 */
public final class BlueDotPointService extends Service {

    /**
     * Static, so one value is shared by every instance in the process; onStartCommand overwrites
     * it from the intent extra on each normal start.
     */
    private static boolean backgroundMode = false;
    private TrackingSession session;

    public BlueDotPointService() {
    }

    public static void setBackgroundMode(boolean enabled) {
        backgroundMode = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here because onStartCommand uses session on every non-null intent, and
        // Android calls onCreate first.
        session = TrackingSession.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SessionLog.log("BlueDotPointService destroyed", this, true, true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't support binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {

            final String action = intent.getAction();
            if ("STOP".equals(action)) {
                SessionLog.log("-- Stop SDK and stopSelf Called 1", this, true, true);
                session.onServiceStopped(this);
                stopSelf();

                ServiceManagerWorker.getInstance(getApplicationContext())
                        .refreshNotification();

                return START_NOT_STICKY;
            }

            // From API 26 without a foreground notification, fall back to the default handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    ServiceManagerWorker
                            .getInstance(BlueDotPointService.this)
                            .getNotification() == null) {
                // Returns early, so the session is not started and backgroundMode keeps its
                // previous value.
                return super.onStartCommand(intent, flags, startId);
            }

            session.onServiceStarted(this);

            backgroundMode =
                    intent.getBooleanExtra("background_mode", false);
            if (backgroundMode) {
                TrackingSession.setVerbose(true);
                SessionLog.log("BlueDot service started as STICKY onStartCommand", this, true, true);
                return START_STICKY;
            }
            else{
                TrackingSession.setVerbose(false);
                return START_NOT_STICKY;
            }
        }
        TrackingSession.setVerbose(true);
        SessionLog.log("BlueDot service started as STICKY intent is null", this, true, true);
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        SessionLog.log("-- onTaskRemoved service", this, true, true);
    }
}
