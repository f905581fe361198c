/*
 * Accepts only broadcasts with the Tempo action and unpacks their parcelled payload into one of
 * two callbacks that a subclass implements.
 */
package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import au.com.melmeren.point.net.engine.event.TempoTrackingUpdate

/**
 * Define a broadcast receiver inheriting from this class to receive Tempo updates
 */
abstract class TempoTrackingReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {

		if (intent.action != ACTION_TEMPO) {
			return
		}

		// The tracking extra is checked first, so an intent carrying both extras only yields a
		// tracking update. An extra that reads back as null triggers no callback.
		if (intent.hasExtra(EXTRA_TEMPO_TRACKING)) {
			intent.getParcelableExtra<TempoTrackingUpdate?>(EXTRA_TEMPO_TRACKING)?.let { data ->
				onTempoTrackingUpdate(data, context)
			}
		} else if (intent.hasExtra(EXTRA_TEMPO_ERROR)) {
			intent.getParcelableExtra<BDError?>(EXTRA_TEMPO_ERROR)?.let { data ->
				tempoStoppedWithError(data, context)
			}
		}
	}

	abstract fun onTempoTrackingUpdate(tempoTrackingUpdate: TempoTrackingUpdate, context: Context)

	abstract fun tempoStoppedWithError(error: BDError, context: Context)

	companion object {

		const val EXTRA_TEMPO_TRACKING = "tempoTracking"

		const val EXTRA_TEMPO_ERROR = "tempoError"

		const val ACTION_TEMPO = "io.bluedot.point.TEMPO"
	}
}
