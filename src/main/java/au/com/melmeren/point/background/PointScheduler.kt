package au.com.melmeren.point.background

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PointScheduler @JvmOverloads constructor(
    private val listener: ModeListener,
    private val coroutineScope: CoroutineScope = CoroutineScope(Job()),
) {

    private var locationResumeJob: Job? = null
    private var starvationCheckJob: Job? = null
    private var gpsStopJob: Job? = null

    fun scheduleLocationResume(delayMs: Long) {
        // Cancelling first restarts the delay on each call, so only the latest call's resumeLocationUpdates
        // runs.
        locationResumeJob?.cancel()
        locationResumeJob = coroutineScope.launch {
            delay(delayMs)
            listener.resumeLocationUpdates()
        }
    }

    fun scheduleStarvationCheck(delayMs: Long) {
        starvationCheckJob?.cancel()
        starvationCheckJob = coroutineScope.launch {
            delay(delayMs)
            listener.checkStarvation()
        }
    }

    /**
     * Tracked apart from locationResumeJob, so a pending GPS stop and a pending location resume can each call
     * resumeLocationUpdates.
     */
    fun scheduleGpsStop(delayMs: Long) {
        gpsStopJob?.cancel()
        gpsStopJob = coroutineScope.launch {
            delay(delayMs)
            listener.resumeLocationUpdates()
        }
    }

    fun cancelLocationResume() {
        locationResumeJob?.cancel()
    }

    fun cancelStarvationCheck() {
        starvationCheckJob?.cancel()
    }

    fun cancelGpsStop() {
        gpsStopJob?.cancel()
    }
}
