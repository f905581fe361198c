/*
 * Starts and stops the Tempo foreground service through ServiceManagerWorker. Callers set a
 * destination, a notification and an optional notification id on TempoBuilder. Its start then
 * hands them to a TempoService, which checks them before delegating. stop, isRunning and
 * foregroundNotificationId go straight to ServiceManagerWorker.
 */
package au.com.melmeren.point.net.engine

import android.app.Notification
import android.content.Context
import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.net.engine.event.TriggerEvent

class TempoService private constructor(builder: TempoBuilder) {

	private val foregroundNotification = builder.notification
	private val notificationId = builder.notificationId
	private val destinationId = builder.destinationId


	/**
	 * A missing notification or destination is reported to the listener as a BDTempoError, and
	 * nothing starts. The notification is checked first, so when both are missing only that error
	 * is reported.
	 */
	private fun start(context: Context, tempoStatusListener: TempoServiceStatusListener) {
		if (foregroundNotification == null) {
			tempoStatusListener.onTempoResult(BDTempoError("Foreground Notification is required to start Tempo"))
			return
		}

		if (destinationId == null) {
			tempoStatusListener.onTempoResult(BDTempoError("DestinationId is required to start Tempo"))
			return
		}

		// When no id was set, the notification id falls back to 10001.
		ServiceManagerWorker.getInstance(context)
			.startTempo(destinationId, notificationId ?: 10001, foregroundNotification, tempoStatusListener)
	}

	class TempoBuilder {

		var notificationId: Int? = null
			private set
		var notification: Notification? = null
			private set
		var destinationId: String? = null
			private set

		fun destinationId(destinationId: String): TempoBuilder {
			this.destinationId = destinationId
			return this
		}

		fun notification(notification: Notification): TempoBuilder {
			this.notification = notification
			return this
		}

		fun notificationId(id: Int): TempoBuilder {
			this.notificationId = id
			return this
		}

		fun start(context: Context, tempoStatusListener: TempoServiceStatusListener) {
			TempoService(this).start(context, tempoStatusListener)
		}
	}

	companion object {
		@JvmStatic
		fun builder(): TempoBuilder {
			return TempoBuilder()
		}

		/**
		 * Returns whatever error ServiceManagerWorker reports for the stop, with the reason marked
		 * as stopped by the app.
		 */
		@JvmStatic
		fun stop(context: Context): BDError? {
			return ServiceManagerWorker.getInstance(context)
				.stopTempo(TriggerEvent.TempoStopEvent.StopReason.STOPPED_BY_APP)
		}

		@JvmStatic
		fun isRunning(context: Context): Boolean {
			return ServiceManagerWorker.getInstance(context).hasTempoService()
		}

		@JvmStatic
		fun foregroundNotificationId(context: Context): Int {
			return ServiceManagerWorker.getInstance(context).getTempoNotificationId()
		}
	}
}
