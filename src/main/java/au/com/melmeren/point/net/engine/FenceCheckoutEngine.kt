/*
 * Keeps the entries made in check-out zones, both in memory and in the event store, and decides on
 * each location update whether any entry is now confirmed as exited. The in-memory list is loaded
 * from the store on first use. The instance lock guards it together with the outside-since timers.
 * Store writes and exit sends run on an IO coroutine scope, so callers are not held up by them.
 * One process-wide instance comes from getInstance.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.background.BackgroundNotificationManager
import au.com.melmeren.point.data.EventRepository
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.net.engine.event.NotificationType
import au.com.melmeren.point.net.engine.event.TriggerEvent
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.process.geo.metrics.GeometryMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.UUID

/**
 * Confirms the check-outs of entries made in check-out zones: once the device has stayed at least
 * the remote config's check-out distance out of the entered fence for its check-out time, the exit
 * is sent with the entry's trigger chain and the pending entry removed.
 */
internal class FenceCheckoutEngine private constructor(context: Context) {
    /**
     * The application context, since the singleton holds it for the life of the process.
     */
    private val context: Context = context.applicationContext
    private val logger: Logger = ContextMessageSink(this.context)
    private val metrics = GeometryMetrics()
    /**
     * SupervisorJob keeps one failed store write or send from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val repository: EventRepository = RainbowNotificationsDb.getDatabase(this.context).getEventStore()

    /** The stored pending entries, loaded once. */
    private val pending: MutableList<PendingEvent.PendingFenceEvent> by lazy {
        // The first use blocks its thread until the store read finishes. That use happens under
        // the instance lock, since both callers touch pending inside synchronized. Only fence
        // entries are kept.
        runBlocking(Dispatchers.IO) { repository.getPendingEvents() }.filterIsInstance<PendingEvent.PendingFenceEvent>().toMutableList()
    }

    /** Time of the first fix of the current run of fixes out of the fence, by trigger chain. */
    private val outsideSince = HashMap<UUID, Long>()

    /** Keeps a check-out zone's entry until its exit. */
    fun addPendingEvent(event: PendingEvent.PendingFenceEvent) {
        // The memory list is updated before the insert is launched, so the next location update
        // sees the entry even while the store write is still running.
        synchronized(this) { pending.add(event) }
        scope.launch { repository.insertPendingEvent(event) }
    }

    /**
     * Sends the exits that [location] confirms.
     *
     * @return true while an entry is still waiting for its check-out.
     */
    fun shouldVerifyCheckOut(location: LocationUpdate): Boolean {
        val config = SdkConfig.getInstance(context).remoteConfig
        val exits = ArrayList<Pair<PendingEvent.PendingFenceEvent, Double>>()
        val waiting: Boolean
        synchronized(this) {
            val iterator = pending.iterator()
            while (iterator.hasNext()) {
                val event = iterator.next()
                val distance = metrics.distance(event.spatialObject.geometry, location.point)
                // A fix closer than the check-out distance counts as still inside and clears that
                // entry's timer.
                if (distance < config.checkoutDistanceAccuracy) {
                    outsideSince.remove(event.triggerChainId)
                    continue
                }
                // The first outside fix starts the timer. For example, with a check-out time of 60
                // s, outside fixes at 0, 5,000 and 61,000 ms give wait, wait, then exit, since
                // 61,000 − 0 ≥ 60,000. Any fix back inside resets the timer.
                val since = outsideSince.getOrPut(event.triggerChainId) { location.time }
                if (location.time - since >= config.checkoutTimeAccuracy * 1000) {
                    iterator.remove()
                    outsideSince.remove(event.triggerChainId)
                    exits.add(event to distance)
                }
            }
            // Computed under the lock after the removals, so a confirmed last entry makes the
            // result false on this same call.
            waiting = pending.isNotEmpty()
        }
        // Exits are sent after the lock is released. Each entry was already removed inside it, so
        // a concurrent call cannot send the same exit twice.
        exits.forEach { (event, distance) -> sendExit(event, distance, config.checkoutDistanceAccuracy, location) }
        return waiting
    }

    /** Sends the exit and removes the stored pending entry. */
    private fun sendExit(event: PendingEvent.PendingFenceEvent, distance: Double, distanceRequired: Double, location: LocationUpdate) {
        val fence = event.spatialObject
        // Dwell is measured from the first location of the first entry event. When there is none,
        // it falls back to this fix and comes out as 0.
        val enteredAt = event.fenceEntryEvents.firstOrNull()?.locations?.firstOrNull()?.time?.toEpochMilli() ?: location.time
        scope.launch {
            // Dwell is in whole seconds by integer division: entered at 1,000,000 ms and exiting
            // at 1,125,500 ms gives 125.
            val exit = TriggerEvent.FenceExitedEvent(UUID.fromString(fence.id), fence.name, distance, distanceRequired,
                (location.time - enteredAt) / 1000, listOf(LocationDetails(location)), AppState.loadState(context))
            logger.log("FenceCheckoutEngine: exited zone ${event.zoneInfo.name} from fence ${fence.name}")
            BackgroundNotificationManager(context).sendNotification(
                triggerNotification(context, NotificationType.EXIT, exit, event.triggerChainId, event.zoneInfo))
            // Deletion comes last in the coroutine, so an exception earlier in it leaves the
            // stored entry in place.
            repository.deletePendingEvent(event)
        }
    }

    companion object {
        @Volatile
        internal var instance: FenceCheckoutEngine? = null

        @JvmStatic
        fun getInstance(context: Context): FenceCheckoutEngine = instance ?: synchronized(this) {
            instance ?: FenceCheckoutEngine(context).also { instance = it }
        }
    }
}
