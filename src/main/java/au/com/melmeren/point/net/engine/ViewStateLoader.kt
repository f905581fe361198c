/*
 * Keeps one ViewStateObserver on the process lifecycle: attachObserver either reuses a stored
 * observer or adds and stores a new one, on the main thread, and returns its getState().
 * detachObserver removes and forgets it later on the main thread.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Attaches a [ViewStateObserver] to the process lifecycle and detaches it again.
 */
internal object ViewStateLoader: CoroutineScope {

    /**
     * A bare Job gives launch no dispatcher, so each launch here names Dispatchers.Main itself.
     */
    override val coroutineContext: CompletableJob = Job()

    private var observer :ViewStateObserver? = null

    /**
     * Removes the current ViewStateObserver from the process lifecycle on the main thread.
     */
    fun detachObserver() {
        observer?.run {
            // Detach returns at once; removing the observer and clearing the field happen later on
            // the main thread.
            launch(Dispatchers.Main) {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(this@run)
                observer = null
            }
        }
    }

    suspend fun attachObserver(context: Context) = withContext(Dispatchers.Main) {
        observer?.let { return@withContext it.getState() }
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        ViewStateObserver(lifecycle, context) { ServiceManagerWorker.getInstance(context).getRunningServiceNotification() != null }
           .apply {
               lifecycle.addObserver(this)
               observer = this
           }.getState()
    }


}
