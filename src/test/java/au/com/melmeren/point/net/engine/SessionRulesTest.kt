/*
 * Tests how the rule repository behaves in a running geo-triggering session against the local mock
 * backend. It covers when a fix forces the next rules page, which precision level follows from
 * fence distance and speed, and how refusals from the rules endpoint reach the app. Each test gets
 * a fresh SDK and backend, initialises in setUp and shuts the server down in tearDown.
 * runningSession hands out the repository only after the backend has recorded the geoTriggerStart
 * notification, so the first rules page is loaded before any assertion.
 */
package au.com.melmeren.point.net.engine

import android.location.Location
import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.InvalidProjectIdError
import au.com.melmeren.point.net.engine.TestBackend.Companion.LAT
import au.com.melmeren.point.net.engine.TestBackend.Companion.LNG
import au.com.melmeren.point.net.engine.TestBackend.Companion.freshSdk
import au.com.melmeren.point.net.engine.TestBackend.Companion.initialize
import au.com.melmeren.point.net.engine.TestBackend.Companion.serviceErrors
import au.com.melmeren.point.net.engine.TestBackend.Companion.simulateLocation
import au.com.melmeren.point.net.engine.TestBackend.Companion.startSession
import au.com.melmeren.point.net.engine.TestBackend.Companion.stopSession
import au.com.melmeren.point.net.engine.TestBackend.Companion.waitFor
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 10's rules: paging, the accuracy mode from speed and distance, the rules service's refusals. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private val backend = TestBackend()
    private val app = freshSdk()

    @Before
    fun setUp() = assertNull(initialize(backend))

    @After
    fun tearDown() = backend.close()

    /** A fix [metres] north of the page centre (the fence centre), moving at [speed] m/s. */
    private fun fix(metres: Double, speed: Float = 0f) = LocationUpdate(Location("gps").apply {
        // 111,195 m is one degree of latitude on a 6,371 km sphere, so for example 690 m north
        // becomes about 0.006205 degrees added to LAT.
        latitude = LAT + metres / 111_195.0; longitude = LNG; accuracy = 10f; this.speed = speed
        time = System.currentTimeMillis()
    })

    private fun runningSession(): RuleUpdateRepository {
        startSession()
        // Waiting for the start notification means the session has downloaded its first page, so
        // the repository holds the 1000 m page around LAT, LNG.
        waitFor { backend.notifications("geoTriggerStart").isNotEmpty() }
        return RuleUpdateRepository.getInstance(app)
    }

    @Test
    fun aFixAtSeventyPercentOfThePageRadiusDownloadsTheNextPage() {
        val rules = runningSession()
        // The backend's page radius is 1000 m, so 70% is 700 m: 690 m stays on the page and 710 m
        // asks for a reload.
        assertFalse(rules.shouldReloadPage(fix(690.0)))
        assertTrue(rules.shouldReloadPage(fix(710.0)))

        // At 750 m the running session itself must fetch again, so a second rules request is
        // expected, and its body must mention paging.
        simulateLocation(app, LAT + 750 / 111_195.0, LNG)
        waitFor { backend.requests.count { it.first == "/rules" } == 2 }
        assertTrue(backend.requests.last { it.first == "/rules" }.second.contains("paging"))
    }

    @Test
    fun accuracyModeFollowsTheDistanceToTheNearestFenceWidenedBySpeed() {
        val rules = runningSession()
        val levels = mutableListOf<PrecisionLevel>()
        rules.addListener { levels += it }
        // 400 m from the centre is 350 m from the 50 m fence; the low-mode distance is 200 m, plus
        // 30 s of travel at the fix's speed.
        rules.handleLocation(fix(400.0, speed = 0f))
        rules.handleLocation(fix(400.0, speed = 10f))
        rules.handleLocation(fix(0.0))
        // Traced: at 400 m and 0 m/s the fence is 350 m away, beyond 200 m, so LOW. At 10 m/s the
        // threshold is 200 + 30 × 10 = 500 m, so HIGH. At the centre the fix is inside the fence,
        // so HIGH.
        assertEquals(listOf(PrecisionLevel.LOW, PrecisionLevel.HIGH, PrecisionLevel.HIGH), levels)
    }

    @Test
    fun theRulesServicesRefusalsReachTheAppWithoutRetries() {
        val errors = serviceErrors()
        // Only the first rules request gets 404; the queue is then empty and the backend answers
        // 200.
        backend.codes["/rules"] = ArrayDeque(listOf(404))
        val first = startSession()
        waitFor { errors.any { it is InvalidProjectIdError } }
        stopSession(first)
        // The first session must be fully inactive before the second start, or the second start
        // would not begin a new session.
        waitFor { !TrackingSession.active }

        backend.codes["/rules"] = ArrayDeque(listOf(403))
        startSession()
        // The second refusal must surface as a BDAuthenticationError that is not the
        // InvalidProjectIdError already collected.
        waitFor { errors.any { it !is InvalidProjectIdError && it is BDAuthenticationError } }
        // The dispatcher counts refused requests too, so exactly two rules requests means neither
        // refusal was retried.
        assertEquals(2, backend.requests.count { it.first == "/rules" })
    }
}
