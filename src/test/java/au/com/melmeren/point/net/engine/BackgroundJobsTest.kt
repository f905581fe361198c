/*
 * Tests the SDK's background work against TestBackend under Robolectric. It covers a missing
 * location permission reported to the app, failed entry deliveries stored and retried, the refresh
 * workers, and the session log gated by the remote config. Each test starts from freshSdk and,
 * where needed, initialize. It then reads what the backend recorded through requests and
 * notifications, with waitFor polling until the asynchronous work has finished. backend.codes
 * holds status codes for a path, which is how a delivery is made to fail or be throttled.
 */
package au.com.melmeren.point.net.engine

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.LocationPermissionNotGrantedError
import au.com.melmeren.point.api.ApiServiceFactory
import au.com.melmeren.point.background.GlobalConfigRefreshWorker
import au.com.melmeren.point.background.NotificationRetryScheduler
import au.com.melmeren.point.background.RemoteConfigWorker
import au.com.melmeren.point.background.retryNotifications
import au.com.melmeren.point.data.NotificationSender
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.net.engine.TestBackend.Companion.PROJECT_ID
import au.com.melmeren.point.net.engine.TestBackend.Companion.freshSdk
import au.com.melmeren.point.net.engine.TestBackend.Companion.initialize
import au.com.melmeren.point.net.engine.TestBackend.Companion.serviceErrors
import au.com.melmeren.point.net.engine.TestBackend.Companion.startSession
import au.com.melmeren.point.net.engine.TestBackend.Companion.waitFor
import au.com.melmeren.point.net.engine.event.AppInfo
import au.com.melmeren.point.net.engine.event.DeviceInfo
import au.com.melmeren.point.net.engine.event.NotificationType
import au.com.melmeren.point.net.engine.event.NotificationZoneInfo
import au.com.melmeren.point.net.engine.event.TriggerEvent
import au.com.melmeren.point.net.engine.event.TriggerEventNotification
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.Instant

/** Issue 14: errors relayed to the app, failed deliveries retried, configs refreshed, session log. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /**
     * Each test gets its own backend, because JUnit makes a new instance of the class per test;
     * tearDown closes it.
     */
    private val backend = TestBackend()

    @After
    fun tearDown() = backend.close()

    /**
     * A minimal entry notification with new ids on each call and retryCount 0; eventTime sets how
     * old the entry looks to the retry's age check.
     */
    private fun entry(eventTime: Instant = Instant.now()) = TriggerEventNotification(
        NotificationType.ENTRY, AppInfo.generate(TestBackend.app),
        listOf(TriggerEvent.FenceEnteredEvent(UUID.randomUUID(), "Fence 1", emptyList(), emptyList(),
            AppState(LocationPermission.ALWAYS, PermissionStatus.AUTHORIZED, 80, null, AppRunState.FOREGROUND, true), eventTime)),
        UUID.randomUUID(), UUID.fromString(PROJECT_ID), DeviceInfo(),
        triggerChainId = UUID.randomUUID(), zoneInfo = NotificationZoneInfo(UUID.randomUUID(), "Zone 1", emptyMap()), retryCount = 0
    )

    /**
     * Bodies of the requests posted to the root path that contain the entry notification type, in
     * the order the backend received them.
     */
    private fun entries() = backend.requests.filter { it.first == "/" && it.second.contains("\"entry\"") }.map { it.second }

    /**
     * Asked for again on every use, so it follows the database the SDK has open at that moment.
     */
    private val store get() = RainbowNotificationsDb.getDatabase(TestBackend.app).getEventStore()

    @Test
    fun aMissingLocationPermissionAtSessionStartReachesTheAppAndResetsTheSdk() {
        val app = freshSdk(grantLocation = false)
        initialize(backend)
        // The list is taken before the session starts, so it can gather errors the start reports.
        val errors = serviceErrors()
        startSession()
        waitFor { errors.any { it is LocationPermissionNotGrantedError } }
        val error = errors.first { it is LocationPermissionNotGrantedError }
        assertEquals(BDError.ERROR_CODE_LOCATION_SERVICE_PERMISSIONS, error.errorCode)
        assertTrue(error.reason.isNotEmpty())
        // After relaying the error the SDK resets itself, which the sdkReset notification and the
        // false initialised flag confirm.
        waitFor { backend.notifications("sdkReset").isNotEmpty() }
        assertFalse(ServiceManager.getInstance(app).isBluedotServiceInitialized)
    }

    @Test
    fun aFailedEntryIsDeliveredOnceByTheRetryWorker() {
        val app = freshSdk()
        initialize(backend)
        // The first post to the root path is answered 500, so the direct send fails and the entry
        // stays stored for the retry.
        backend.codes["/"] = ArrayDeque(listOf(500))
        runBlocking {
            NotificationSender.sendAndNotify(entry(), store, ApiServiceFactory.createNotificationService(backend.url("")),
                NotificationRetryScheduler(app), ContextMessageSink(app))
        }
        // Waits for both the retried send and the store being emptied after it, so the entry is
        // sent exactly twice.
        waitFor { entries().size == 2 && runBlocking { store.getAllTriggerNotifications().isEmpty() } }
        assertTrue(entries()[0].contains("\"retryCount\":0") && entries()[1].contains("\"retryCount\":1"))
    }

    @Test
    fun retryDropsRefusedAndStaleEntriesAndKeepsThrottledOnes() {
        freshSdk()
        val service = ApiServiceFactory.createNotificationService(backend.url(""))
        val logger = ContextMessageSink(TestBackend.app)
        // Queues the status code when one is given, stores the notification and runs one retry
        // pass, returning the pass's worker result.
        fun retry(code: Int?, notification: TriggerEventNotification) = runBlocking {
            code?.let { backend.codes["/"] = ArrayDeque(listOf(it)) }
            store.insertNotification(notification)
            retryNotifications(store, service, logger)
        }

        // Eight days old is past the age limit, so the pass drops the entry without posting it.
        retry(null, entry(Instant.now().minusSeconds(8 * 24 * 3600)))
        assertTrue(entries().isEmpty())
        assertTrue(runBlocking { store.getAllTriggerNotifications().isEmpty() })

        // A refused entry (404) is removed from the store, not kept for a later pass.
        retry(404, entry())
        assertTrue(runBlocking { store.getAllTriggerNotifications().isEmpty() })

        // A throttled entry (429) makes the pass ask WorkManager to retry; the single stored row
        // shows the two earlier entries are gone and this one stayed.
        assertTrue(retry(429, entry()) is androidx.work.ListenableWorker.Result.Retry)
        assertEquals(1, runBlocking { store.getAllTriggerNotifications().size })
    }

    @Test
    fun workersRefreshTheEndpointsAndTheRemoteConfigAndScheduleTheirNextRun() {
        val app = freshSdk()
        initialize(backend)
        val prefs = SdkPreferences.getInstance(app)
        // A stale URL, so a matching pointUrl afterwards can only come from the refresh worker.
        prefs.onPointApiUrlChanged("http://stale.invalid/")
        backend.remoteConfig = """{"applicationLoggingEnabled":true}"""
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(OneTimeWorkRequest.from(GlobalConfigRefreshWorker::class.java))
        workManager.enqueue(OneTimeWorkRequest.from(RemoteConfigWorker::class.java))

        // States of the work queued under a unique name, which is where each worker queues its
        // next run.
        fun next(name: String) = workManager.getWorkInfosForUniqueWork(name).get().map { it.state }
        // The next runs are enqueued once the workers are done (a periodic run may be running when first asked).
        waitFor {
            prefs.pointUrl == backend.url("rules") && RemoteConfigCache.loadCached(app)!!.applicationLoggingEnabled &&
                WorkInfo.State.ENQUEUED in next("global_config_refresh") && WorkInfo.State.ENQUEUED in next("remote_config")
        }
    }

    @Test
    fun sessionLogWritesLinesOnlyWhileTheRemoteConfigEnablesIt() {
        val app = freshSdk()
        val logs = File(app.getExternalFilesDir(null), "bluelogs")
        // Saving a remote config with logging off, then on, switches the session log between the
        // two calls.
        RemoteConfigCache.saveAndSchedule(RemoteConfig(applicationLoggingEnabled = false), app)
        SessionLog.log("line while off", app, true, true)
        RemoteConfigCache.saveAndSchedule(RemoteConfig(applicationLoggingEnabled = true), app)
        SessionLog.log("line while on", app, true, true)

        // Reads every file in the log folder, so the check does not depend on how the log names or
        // splits its files.
        val text = logs.listFiles().orEmpty().joinToString { it.readText() }
        assertTrue(text, text.contains("line while on"))
        assertFalse(text.contains("line while off"))
    }
}
