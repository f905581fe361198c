/*
 * Tracks whether the whole app process is in the foreground and forwards each change to the
 * LocationEngine singleton, logging every transition. Registration with the process lifecycle is
 * launched on the main thread from init, where lifecycle observers must be added, and the observer
 * removes itself on ON_DESTROY.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SdkLifecycleObserver(private val context: Context) : LifecycleEventObserver, CoroutineScope {

    /**
     * A standalone Job with no parent, so launches here are not tied to any other scope.
     */
    override val coroutineContext: Job = Job()

    init {
        launch (Dispatchers.Main) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@SdkLifecycleObserver)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event) {
            // ON_RESUME and ON_PAUSE, not start and stop, drive the foreground flag.
            Lifecycle.Event.ON_RESUME -> {
                SessionLog.log("SdkLifecycleObserver: App moved to foreground ${event.name}", context, true, true)
                LocationEngine.getInstance(context).onForegroundStateChanged(true)
            }
            Lifecycle.Event.ON_PAUSE -> {
                SessionLog.log("SdkLifecycleObserver: App moved to background ${event.name}", context, true, true)
                LocationEngine.getInstance(context).onForegroundStateChanged(false)
            }
            Lifecycle.Event.ON_DESTROY -> {
                SessionLog.log("SdkLifecycleObserver: On destroy ${event.name}", context, true, true)
                ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
            }
            else -> {
                // ignore the rest
            }
        }
    }
}
