package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * A [DefaultLifecycleObserver] which is responsible for determining the app's current state. It is either in the foreground
 * or not, and if it is in the background we have to determine if the app is in the background but under a foreground service
 * or just simply in the background.
 */
internal class ViewStateObserver(
    lifecycle: Lifecycle,
    private val context: Context,
    private val usingForegroundService: () -> Boolean
) : DefaultLifecycleObserver {

    /**
     * Private backing field for the state of the observer.
     */
    private var state: AppRunState = if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        /**
         * The initial state counts STARTED or later as foreground. Otherwise the
         * foreground-service check decides.
         */
        AppRunState.FOREGROUND else when (usingForegroundService()) {
            true  -> AppRunState.FOREGROUND_SERVICE
            false -> AppRunState.BACKGROUND
        }

    fun getState(): AppRunState = state

    override fun onStart(owner: LifecycleOwner) {
        state = AppRunState.FOREGROUND
    }

    override fun onStop(owner: LifecycleOwner) {
        // The lambda is evaluated on every stop, so the result reflects the service at that
        // moment.
        state = if (usingForegroundService()) AppRunState.FOREGROUND_SERVICE else AppRunState.BACKGROUND
    }
}
