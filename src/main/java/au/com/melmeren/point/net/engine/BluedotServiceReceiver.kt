package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Extend this class to receive the errors that the Bluedot service broadcasts.
 */
abstract class BluedotServiceReceiver : BroadcastReceiver() {

    /**
     * Called with the error carried by a service broadcast.
     *
     * @param error BDError object describing the problem.
     * @param context The context the broadcast was received in.
     */
    abstract fun onBluedotServiceError(error: BDError, context: Context)

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action are ignored, so a broader intent filter does not trigger
        // onBluedotServiceError.
        if (intent.action != ACTION_BLUEDOT_SERVICE) {
            return
        }
        // A broadcast without an EXTRA_SERVICE_ERROR parcelable is dropped silently.
        val extra: BDError? = intent.getParcelableExtra(EXTRA_SERVICE_ERROR)
        if (extra != null) {
            onBluedotServiceError(extra, context)
        }
    }

    companion object {

        const val ACTION_BLUEDOT_SERVICE = "io.bluedot.point.SERVICE"
        const val EXTRA_SERVICE_ERROR = "serviceError"

    }
}
