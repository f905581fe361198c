/*
 * Runs as the Tempo foreground service. It shows the notification passed in its start intent under
 * the id that ServiceManagerWorker holds, and it cannot be bound.
 */
package au.com.melmeren.point.net.engine

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.PointUtils

internal class TempoTrackingService : Service() {

	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
		SessionLog.log("TempoTrackingService: onStart ", this, true, true)

		//Get foreground notification and start service
		val foregroundNotification = intent.getParcelableExtra<Notification?>("Notification")

		// Without a notification, the service broadcasts an error and stops itself without asking
		// to be restarted.
		if (foregroundNotification == null){
			PointUtils.broadcastError(BDTempoError("No notification for Tempo service"), this)
			stopSelf()
			return START_NOT_STICKY
		}

		startForeground(
			ServiceManagerWorker.getInstance(this).getTempoNotificationId(),
			foregroundNotification
		)
		// If the process is killed, the system restarts the service and redelivers this intent, so
		// the notification is available again.
		return START_REDELIVER_INTENT
	}

	override fun onTaskRemoved(rootIntent: Intent?) {
		SessionLog.log("TempoTrackingService: onTaskRemoved ", this, true, true)
	}
}
