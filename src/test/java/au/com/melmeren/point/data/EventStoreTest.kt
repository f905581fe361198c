/*
 * Tests the event store of RainbowNotificationsDb under Robolectric. Trigger notifications,
 * lifecycle notifications and pending fence events are written, read back and compared by
 * equality, updated, purged by age and deleted. Each test opens a new database in openStore and
 * closes it in closeStore, and both clear the cached instance by reflection so no rows cross
 * tests. The companion builds every row from shared values, so two notifications differ only in
 * event time and random ids. rowsLeft counts every table, so a delete is shown to remove the child
 * rows too.
 */
package au.com.melmeren.point.data

import org.robolectric.RuntimeEnvironment
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.net.engine.AppRunState
import au.com.melmeren.point.net.engine.AppState
import au.com.melmeren.point.net.engine.LocationPermission
import au.com.melmeren.point.net.engine.PermissionStatus
import au.com.melmeren.point.net.engine.SdkPreferences
import au.com.melmeren.point.net.engine.event.AppInfo
import au.com.melmeren.point.net.engine.event.CrossedFence
import au.com.melmeren.point.net.engine.event.DeviceInfo
import au.com.melmeren.point.net.engine.event.LifecycleNotification
import au.com.melmeren.point.net.engine.event.NotificationType
import au.com.melmeren.point.net.engine.event.NotificationZoneInfo
import au.com.melmeren.point.net.engine.event.TriggerEvent
import au.com.melmeren.point.net.engine.event.TriggerEventNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {

    /**
     * Assigned in openStore before each test and closed in closeStore, so it is only valid between
     * those two calls.
     */
    private lateinit var db: RainbowNotificationsDb
    /**
     * A getter rather than a stored value, so every use asks the current database for its store.
     */
    private val store get() = db.getEventStore()

    @Before
    fun openStore() {
        val context = RuntimeEnvironment.getApplication()
        dropInstance()  // another test class may have left its store open
        // The SDK version is current, so opening the store does not wipe it in the background.
        SdkPreferences.getInstance(context).sdkVersion = "16.1.0"
        db = RainbowNotificationsDb.getDatabase(context)
    }

    @After
    fun closeStore() {
        db.close()
        dropInstance()
    }

    /**
     * Sets the private static field named instance to null so the next getDatabase call builds a
     * new database instead of returning one an earlier test closed or filled.
     */
    private fun dropInstance() =
        RainbowNotificationsDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Test
    fun storesReadsUpdatesAndDeletesNotificationsWithTheirRows() = runBlocking(Dispatchers.IO) {
        // The event times carry milliseconds, so the equality checks below need the times read
        // back to keep them.
        val trigger = triggerNotification(Instant.ofEpochMilli(1_700_000_000_123))
        val lifecycle = lifecycleNotification(Instant.ofEpochMilli(1_700_000_100_456))
        store.insertNotification(trigger)
        store.insertNotification(lifecycle)
        assertEquals(listOf(trigger), store.getTriggerNotifications())
        assertEquals(listOf(lifecycle), store.getLifecycleNotifications())

        // The copies keep every id of the inserted rows, so these updates land on those rows; the
        // reads then show one row each with 3 and 4.
        store.updateNotification(trigger.copy(retryCount = 3))
        store.updateNotification(lifecycle.copy(retryCount = 4))
        assertEquals(listOf(3), store.getTriggerNotifications().map { it.retryCount })
        assertEquals(listOf(4), store.getLifecycleNotifications().map { it.retryCount })

        store.deleteNotification(trigger)
        store.deleteNotification(lifecycle)
        // Zero across all the tables means deleting a notification also removed its app, device,
        // location, zone and event rows.
        assertEquals(0, rowsLeft())
    }

    @Test
    fun purgesNotificationsWhoseEventsAreOlderThanSevenDays() = runBlocking(Dispatchers.IO) {
        // Truncated to milliseconds so that keptEntry, built from recent, still equals the
        // notification read back after the purge.
        val old = Instant.now().minus(8, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS)
        val recent = Instant.now().minus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS)
        val keptEntry = triggerNotification(recent)
        store.insertNotification(triggerNotification(old))
        store.insertNotification(keptEntry)
        store.insertNotification(exitNotification(old))
        store.insertNotification(lifecycleNotification(old))
        // The pending fence's entered event is dated old as well, so the purge is expected to take
        // it.
        store.insertPendingEvent(pendingFence(UUID.randomUUID(), old))

        // Eight days is past the seven-day limit and one day is inside it, so of the five rows
        // only keptEntry should be left.
        store.deleteExpiredEvents()

        assertEquals(listOf(keptEntry), store.getTriggerNotifications())
        assertEquals(emptyList<LifecycleNotification>(), store.getLifecycleNotifications())
        assertEquals(emptyList<PendingEvent>(), store.getPendingEvents())
    }

    @Test
    fun removesOnlyThePendingFenceOfTheGivenTriggerChain() = runBlocking(Dispatchers.IO) {
        val now = Instant.ofEpochMilli(1_700_000_000_000)
        val kept = pendingFence(UUID.randomUUID(), now)
        val removed = pendingFence(UUID.randomUUID(), now)
        store.insertPendingEvent(kept)
        store.insertPendingEvent(removed)
        // Compared as sets because the order of the read is not part of what is checked.
        assertEquals(setOf(kept, removed), store.getPendingEvents().toSet())

        // The two events share zone, fence and event time and differ only in chain id, so this
        // shows the delete picks the row of the given chain.
        store.deletePendingEvent(removed)
        assertEquals(listOf(kept), store.getPendingEvents())
        store.deletePendingEvent(kept)
        assertEquals(0, rowsLeft())
    }

    /**
     * Sums COUNT(*) over each table through the open helper's readable database; a child row left
     * behind by any delete makes the total non-zero.
     */
    private fun rowsLeft(): Int = listOf("app_info", "app_state", "device_info", "event_fence_entered",
        "event_fence_exited", "location", "crossed_fence", "event_lifecycle", "lifecycle_notification_event_entity",
        "notification_event_entity", "pending_fence", "zone_info").sumOf { table ->
        db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }
    }

    companion object {
        /**
         * Built once and shared, so every notification made by the helpers below carries equal
         * app, device, zone, install and project values.
         */
        private val appInfo = AppInfo("com.example.app", "1.2", mapOf("user" to "42"), "24", null, "35")
        private val deviceInfo = DeviceInfo("Android", "15", "Acme_Phone")
        private val zone = NotificationZoneInfo(UUID.randomUUID(), "Harbour", mapOf("level" to "2"))
        private val installRef = UUID.randomUUID()
        private val projectId = UUID.randomUUID()

        fun appState(at: Instant) = AppState(LocationPermission.ALWAYS, PermissionStatus.AUTHORIZED, 77, at,
            AppRunState.FOREGROUND, true)

        fun location(at: Instant) = LocationDetails(151.2093, -33.8688, 5f, at, 12.0, 3f, 90f, 1.5f)

        /**
         * An entry event whose single location and single crossed fence carry the same time as the
         * event itself.
         */
        fun entered(at: Instant) = TriggerEvent.FenceEnteredEvent(UUID.randomUUID(), "Gate", listOf(location(at)),
            listOf(CrossedFence("f1", "Gate", at, location(at))), appState(at), at, "2023-11-14T22:13:20.123")

        /**
         * Every call draws a new trigger chain id and starts with retryCount 0, so two
         * notifications at the same time are still distinct rows.
         */
        fun triggerNotification(at: Instant) = TriggerEventNotification(NotificationType.ENTRY, appInfo,
            listOf(entered(at)), installRef, projectId, deviceInfo, at, UUID.randomUUID(), zone, 0)

        fun exitNotification(at: Instant) = TriggerEventNotification(NotificationType.EXIT, appInfo,
            listOf(TriggerEvent.FenceExitedEvent(UUID.randomUUID(), "Gate", 80.0, 50.0, 60_000, listOf(location(at)),
                appState(at), at, "local")), installRef, projectId, deviceInfo, at, UUID.randomUUID(), zone, 0)

        fun lifecycleNotification(at: Instant) = LifecycleNotification(NotificationType.LIFECYCLE, appInfo,
            listOf(TriggerEvent.SdkInitEvent(appState(at), at, "local")), installRef, deviceInfo, projectId, at, 0)

        /**
         * The fence dates are fixed, so two pending fences differ only in the given chain and the
         * random ids inside the entered event.
         */
        fun pendingFence(chain: UUID, at: Instant) = PendingEvent.PendingFenceEvent(zone, chain,
            Fence(name = "Gate", id = "fence-1", geometry = Circle(-33.8688, 151.2093, 100.0),
                lastUpdateTime = java.util.Date(1_700_000_000_000), creationTime = java.util.Date(1_700_000_000_000)),
            listOf(entered(at)))
    }
}
