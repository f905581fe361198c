/*
 * Tests Tempo tracking from an app's point of view. It starts tracking through TempoService's
 * builder and runs the TempoTrackingService it launches in the foreground. It then checks that
 * fixes are posted to the tempo endpoint with the ETA relayed back, that a stop by the app is
 * posted, and that backend refusals, remote-config expiry or a start without a notification end
 * tracking. A receiver registered when the test is constructed collects updates and stop errors
 * into lists that the tests poll with waitFor. The last test calls TempoTracker.validateLocation
 * directly to pin the order of its checks.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.TempoAlreadyInProgressError
import au.com.melmeren.point.TempoInvalidDestinationIdError
import au.com.melmeren.point.net.engine.TestBackend.Companion.LAT
import au.com.melmeren.point.net.engine.TestBackend.Companion.LNG
import au.com.melmeren.point.net.engine.TestBackend.Companion.freshSdk
import au.com.melmeren.point.net.engine.TestBackend.Companion.initialize
import au.com.melmeren.point.net.engine.TestBackend.Companion.notification
import au.com.melmeren.point.net.engine.TestBackend.Companion.simulateLocation
import au.com.melmeren.point.net.engine.TestBackend.Companion.waitFor
import au.com.melmeren.point.net.engine.event.TempoTrackingUpdate
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 12: Tempo, as an app starts and stops it, and its rules. */
@RunWith(RobolectricTestRunner::class)
class TempoTest {
    private val backend = TestBackend()
    private val app = freshSdk()
    private val updates = CopyOnWriteArrayList<TempoTrackingUpdate>()
    private val errors = CopyOnWriteArrayList<BDError>()

    private val receiver = object : TempoTrackingReceiver() {
        override fun onTempoTrackingUpdate(tempoTrackingUpdate: TempoTrackingUpdate, context: Context) {
            updates += tempoTrackingUpdate
        }

        override fun tempoStoppedWithError(error: BDError, context: Context) {
            errors += error
        }
    }

    /**
     * Registering in init makes the receiver live before any test starts Tempo;
     * RECEIVER_NOT_EXPORTED limits it to this app's broadcasts.
     */
    init {
        app.registerReceiver(receiver, IntentFilter(TempoTrackingReceiver.ACTION_TEMPO), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Starts Tempo with a fixed notification and id 5 and waits for the status listener; returns
     * its error, or null on success. The Result wrapper tells "not called yet" apart from "called
     * with a null error".
     */
    private fun startTempo(destinationId: String = "dest-1"): BDError? {
        var result: Result<BDError?>? = null
        TempoService.builder().destinationId(destinationId).notification(notification()).notificationId(5)
            .start(app, object : TempoServiceStatusListener {
                override fun onTempoResult(error: BDError?) {
                    result = Result.success(error)
                }
            })
        waitFor { result != null }
        return result!!.getOrNull()
    }

    @Test
    fun tempoPostsFixesDeliversTheEtaAndStops() {
        assertNull(initialize(backend))
        assertNull(startTempo())

        // start only records the service intent in the shadow, so the test builds the service from
        // that intent to run its create and start.
        val started = shadowOf(app).nextStartedService
        assertEquals(TempoTrackingService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(TempoTrackingService::class.java, started).create().startCommand(0, 1)
        assertEquals(5, shadowOf(service.get()).lastForegroundNotificationId)
        assertTrue(TempoService.isRunning(app))

        simulateLocation(app, LAT, LNG)
        waitFor { updates.isNotEmpty() }
        // 300 is the eta in the backend's canned tempo response, passed on unchanged in the single
        // update.
        assertEquals(300, updates.single().eta)
        val update = backend.requests.first { it.first == "/v2/tempo/" }.second
        // The posted body must carry both the destination id and the fix's latitude.
        assertTrue(update, update.contains("dest-1") && update.contains(LAT.toString()))

        assertNull(TempoService.stop(app))
        // The app's stop must produce one more tempo post marked stoppedByCustomerApp before
        // tracking ends.
        waitFor { backend.requests.any { it.first == "/v2/tempo/" && it.second.contains("stoppedByCustomerApp") } }
        waitFor { !TempoService.isRunning(app) }
    }

    @Test
    fun secondStartIsRefusedAndBackendRefusalsEndTracking() {
        assertNull(initialize(backend))
        assertNull(startTempo())
        // While one Tempo runs, a second start is refused through the listener rather than
        // replacing it.
        assertTrue(startTempo() is TempoAlreadyInProgressError)
        TempoService.stop(app)
        waitFor { !TempoService.isRunning(app) }

        // The first tempo post gets 404 and the second gets 403, one for each of the two starts
        // below.
        backend.codes["/v2/tempo/"] = ArrayDeque(listOf(404, 403))
        // The start itself succeeds even for an unknown id; the refusal comes only with the first
        // post after a fix.
        assertNull(startTempo("unknown"))
        simulateLocation(app, LAT, LNG)
        waitFor { errors.isNotEmpty() && !TempoService.isRunning(app) }
        assertTrue(errors.last() is TempoInvalidDestinationIdError)

        assertNull(startTempo())
        // A fix about 111 m from the previous one, giving the second tracking run a location to
        // post.
        simulateLocation(app, LAT + 0.001, LNG)
        waitFor { errors.size == 2 && !TempoService.isRunning(app) }
        // The 403 ends tracking with a BDError whose reason reads "Tempo Not Enabled".
        assertEquals("Tempo Not Enabled", errors.last().reason)

        // Started with no notification, the service stops itself instead of going to the foreground.
        val bare = Robolectric.buildService(TempoTrackingService::class.java, Intent(app, TempoTrackingService::class.java))
        assertTrue(shadowOf(bare.create().startCommand(0, 1).get()).isStoppedBySelf)
    }

    @Test
    fun trackingExpiresAfterTheRemoteConfigsTimeout() {
        // With tempoTimeoutPeriod 1 and no simulated fix, tracking must end on its own with a
        // "Tempo Expired" error.
        backend.remoteConfig = """{"tempo":{"tempoTimeoutPeriod":1,"tempoUpdateInterval":60}}"""
        assertNull(initialize(backend))
        assertNull(startTempo())
        waitFor { errors.isNotEmpty() }
        assertTrue(errors.single() is BDTempoError)
        assertEquals("Tempo Expired", errors.single().reason)
        waitFor { !TempoService.isRunning(app) }
    }

    @Test
    fun validateLocationChecksAccuracyThenIntervalThenExpiry() {
        // Built directly rather than through the service, with update interval 60 and expiry 1800
        // as the last two arguments; errors go to a listener that ignores them.
        val tracker = TempoTracker(TempoLocationTracker(app), java.util.UUID.randomUUID(), TestBackend.PROJECT_ID,
            ContextDataProvider(app), au.com.melmeren.point.api.ApiServiceFactory.createNotificationService(backend.url("")),
            ContextMessageSink(app), ErrorListener { }, 60, 1800)
        // A bare fix with only accuracy and time in milliseconds, which are what validateLocation
        // is checked against here.
        fun fix(accuracy: Float, time: Long) = Location("gps").apply { this.accuracy = accuracy; this.time = time }
        // 60 s update interval: fixes closer than 40 s to the last sent one are dropped; expiry is 1800 s.
        assertEquals(LocationValidity.INACCURATE_LOCATION, tracker.validateLocation(fix(100.5f, 100_000), 0, 0, 1800))
        assertEquals(LocationValidity.VALID_LOCATION, tracker.validateLocation(fix(100f, 100_000), 0, 0, 1800))
        // Traced: the last sent fix is at 100,000 ms, so 139,999 ms is 39.999 s later, under 40 s,
        // and is dropped. 140,000 ms is exactly 40 s and is valid.
        assertEquals(LocationValidity.LOCATION_WITHIN_INTERVAL, tracker.validateLocation(fix(5f, 139_999), 0, 100_000, 1800))
        assertEquals(LocationValidity.VALID_LOCATION, tracker.validateLocation(fix(5f, 140_000), 0, 100_000, 1800))
        // 1,800,000 ms is 1800 s after time 0 and passes the interval check, so it reaches the
        // expiry check, which fires at equality.
        assertEquals(LocationValidity.TEMPO_TRACKING_EXPIRED, tracker.validateLocation(fix(5f, 1_800_000), 0, 100_000, 1800))
    }
}
