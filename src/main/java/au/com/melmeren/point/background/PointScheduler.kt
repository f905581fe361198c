package au.com.melmeren.point.background

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PointScheduler @JvmOverloads constructor(
    private val pointService: ModeListener,
    private val coroutineScope: CoroutineScope = CoroutineScope(Job()),
) {

    private var primaryJob: Job? = null
    private var secondaryJob: Job? = null
    private var retryJob: Job? = null

    fun schedulePrimary(delayMs: Long) {
        // Cancelling first restarts the delay on each call, so only the latest call's onEnter
        // runs.
        primaryJob?.cancel()
        primaryJob = coroutineScope.launch {
            delay(delayMs)
            pointService.onEnter()
        }
    }

    fun scheduleSecondary(delayMs: Long) {
        secondaryJob?.cancel()
        secondaryJob = coroutineScope.launch {
            delay(delayMs)
            pointService.onExit()
        }
    }

    /**
     * Tracked apart from primaryJob, so a pending retry and a pending primary can each call
     * onEnter.
     */
    fun scheduleRetry(delayMs: Long) {
        retryJob?.cancel()
        retryJob = coroutineScope.launch {
            delay(delayMs)
            pointService.onEnter()
        }
    }

    fun cancelPrimary() {
        primaryJob?.cancel()
    }

    fun cancelSecondary() {
        secondaryJob?.cancel()
    }

    fun cancelRetry() {
        retryJob?.cancel()
    }
}
