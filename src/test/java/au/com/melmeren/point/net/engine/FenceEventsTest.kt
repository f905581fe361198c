/*
 * Tests fence entries and check-out exits end to end. TestBackend serves rule sets built as JSON
 * by zone and ruleSet: each zone is a 50 m circle north of LAT, or a given geometry, with one
 * zoneCheckInOut and one applicationNotification action. Some tests start a session and feed fixes
 * through the simulated location manager with fix. Others load the rules straight into
 * GeoRuleEngine with engineWith and pass LocationUpdate values to attachCriterionProviders without
 * a session. The notifications the backend records are then read as JSON. One degree of latitude
 * is about 111 km, so 0.001 is about 111 m.
 */
package au.com.melmeren.point.net.engine

import android.location.Location
import android.location.LocationManager
import au.com.melmeren.application.model.point.RulesResponse
import au.com.melmeren.model.geo.Point
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.point.net.engine.TestBackend.Companion.LAT
import au.com.melmeren.point.net.engine.TestBackend.Companion.LNG
import au.com.melmeren.point.net.engine.TestBackend.Companion.freshSdk
import au.com.melmeren.point.net.engine.TestBackend.Companion.initialize
import au.com.melmeren.point.net.engine.TestBackend.Companion.startSession
import au.com.melmeren.point.net.engine.TestBackend.Companion.waitFor
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Instant

/** Issues 11 and 18: fence entries (line-string fences crossed between fixes), check-out exits and the zone list. */
@RunWith(RobolectricTestRunner::class)
class FenceEventsTest {
    private val backend = TestBackend()
    /**
     * Runs once per test, because JUnit makes a new instance for each test, so every test starts
     * from a fresh SDK.
     */
    private val app = freshSdk()

    /**
     * initialize returns the error or null; null means the SDK is initialised for the test.
     */
    @Before
    fun setUp() = assertNull(initialize(backend))

    @After
    fun tearDown() = backend.close()

    @Test
    fun sessionSendsEntryThenCheckOutExitAndListsTheZone() {
        // A check-out zone whose circle is about 333 m north of LAT, with no suppression.
        backend.rules = ruleSet(zone(A, FA, LAT + 0.003, checkOut = true, suppression = 0))
        startSession()
        waitFor { ServiceManager.getInstance(app).zonesAndFences.isNotEmpty() }
        val zone = ServiceManager.getInstance(app).zonesAndFences.single()
        assertEquals(listOf(A, "Zone $A", true, listOf(FA), mapOf("k" to "v")),
            listOf(zone.zoneId, zone.zoneName, zone.isCheckOut, zone.getFences().map { it.id }, zone.customData))
        assertFalse(RuleFilters.isZoneCheckIn(GeoRuleEngine.getInstance(app).getRules().single()))
        // The set holds one element, so ZoneInfo equality and hash go only by zone id, ignoring
        // case and the other fields.
        assertEquals(1, hashSetOf(zone, ZoneInfo(A.uppercase(), null, null)).size)

        val t = System.currentTimeMillis()
        // Inside A's circle, which sends the entry.
        fix(LAT + 0.003, t)
        waitFor { backend.notifications("fenceEntered").isNotEmpty() }
        // 0.0055 is about 278 m beyond A's centre, or 228 m outside its edge; two such fixes a
        // minute apart lead to the exit.
        fix(LAT + 0.0055, t + 1_000)
        fix(LAT + 0.0055, t + 62_000)
        waitFor { backend.notifications("fenceExited").isNotEmpty() }

        val entry = JSONObject(backend.notifications("fenceEntered").single())
        val exit = JSONObject(backend.notifications("fenceExited").single())
        assertEquals("entry" to "exit", entry.getString("notificationType") to exit.getString("notificationType"))
        // Entry and exit share one trigger chain id, which is how the backend pairs them.
        assertEquals(entry.getString("triggerChainId"), exit.getString("triggerChainId"))
        for (n in listOf(entry, exit)) {
            assertEquals(A, n.getJSONObject("zoneInfo").getString("id"))
            assertEquals(FA, n.getJSONArray("triggerEvents").getJSONObject(0).getString("fenceId"))
        }
        assertEquals(FA, entry.getJSONArray("triggerEvents").getJSONObject(0)
            .getJSONArray("crossedFences").getJSONObject(0).getString("fenceId"))
    }

    @Test
    fun entryWhenThePathBetweenTwoFixesCrossesALineStringFence() {
        // An east-west line at LAT+0.003 from LNG-0.01 to LNG+0.01, about 1.8 km long across the
        // fixes' longitude.
        val line = """{"geometryType":"lineString","vertices":[{"latitude":${LAT + 0.003},"longitude":${LNG - 0.01}},
            {"latitude":${LAT + 0.003},"longitude":${LNG + 0.01}}]}"""
        backend.rules = ruleSet(zone(A, FA, LAT, geometry = line))
        startSession()
        waitFor { ServiceManager.getInstance(app).zonesAndFences.isNotEmpty() }
        val t = System.currentTimeMillis()
        fix(LAT + 0.001, t)
        fix(LAT + 0.002, t + 61_000)  // both south of the line
        // The move from 0.002 to 0.0045 crosses the line, so the entry is raised by this fix and
        // carries its latitude.
        fix(LAT + 0.0045, t + 122_000)
        waitFor { backend.notifications("fenceEntered").isNotEmpty() }
        val entry = JSONObject(backend.notifications("fenceEntered").single())
        val event = entry.getJSONArray("triggerEvents").getJSONObject(0)
        assertEquals(listOf(A, FA, LAT + 0.0045), listOf(entry.getJSONObject("zoneInfo").getString("id"),
            event.getString("fenceId"), event.getJSONArray("locations").getJSONObject(0).getDouble("latitude")))
    }

    @Test
    fun noSecondEntryWithinSuppressionTimeAndNoneForADisabledZone() {
        // A has an hour of suppression; B sits about 333 m north and is disabled by the app before
        // any fix.
        val engine = engineWith(zone(A, FA, LAT, suppression = 3600), zone(B, FB, LAT + 0.003))
        ServiceManager.getInstance(app).setZoneDisableByApplication(B, true)
        assertFalse(ServiceManager.getInstance(app).zonesAndFences.single { it.zoneId == B }.isZoneEnabled())

        engine.attachCriterionProviders(at(LAT))
        waitFor { backend.notifications("fenceEntered").size == 1 }
        // A copy of mrtZones after A's entry; it is unchanged after the two calls below, so
        // neither entering the disabled B nor re-entering A within the hour was recorded.
        val crossings = LocalDataStore.getInstance(app).mrtZones.toMap()
        engine.attachCriterionProviders(at(LAT + 0.003))  // into the disabled zone
        engine.attachCriterionProviders(at(LAT))  // back into A within its suppression time
        assertEquals(crossings, LocalDataStore.getInstance(app).mrtZones.toMap())

        ServiceManager.getInstance(app).setZoneDisableByApplication(B, false)
        engine.attachCriterionProviders(at(LAT + 0.003))
        waitFor { backend.notifications("fenceEntered").size == 2 }
        // Once re-enabled, B raises the second entry.
        assertTrue(backend.notifications("fenceEntered")[1].contains(B))
    }

    @Test
    fun noExitBeforeTheCheckOutTimeOutOfTheCheckOutDistance() {
        val engine = engineWith(zone(A, FA, LAT, checkOut = true))
        val checkOut = FenceCheckoutEngine.getInstance(app)
        val t = System.currentTimeMillis()
        engine.attachCriterionProviders(at(LAT, t))
        waitFor { backend.notifications("fenceEntered").size == 1 }

        // 0.002 is about 222 m from A's centre, 172 m past its 50 m edge.
        assertTrue(checkOut.shouldVerifyCheckOut(at(LAT + 0.002, t + 1_000)))  // 172 m out
        // 0.0007 is about 78 m from the centre, 28 m past the edge, which restarts the run of far
        // fixes.
        assertTrue(checkOut.shouldVerifyCheckOut(at(LAT + 0.0007, t + 40_000)))  // 28 m out: run restarts
        assertTrue(checkOut.shouldVerifyCheckOut(at(LAT + 0.002, t + 62_000)))
        // The run began at 62 s, so 122 s is 60 s on; the call returns false and the exit follows.
        assertFalse(checkOut.shouldVerifyCheckOut(at(LAT + 0.002, t + 122_000)))
        waitFor { backend.notifications("fenceExited").size == 1 }
        val exit = JSONObject(backend.notifications("fenceExited").single()).getJSONArray("triggerEvents").getJSONObject(0)
        // Entry at t and exit at t+122 000 ms give 122 s.
        assertEquals(122L, exit.getLong("dwellTime"))
        // The exit distance is the gap to the centre minus the 50 m radius, about 222 - 50 = 172
        // m.
        assertEquals(Point(LAT, LNG).getDistanceTo(Point(LAT + 0.002, LNG)) - 50, exit.getDouble("distance"), 1.0)
    }

    @Test
    fun distanceToTheNearestFence() {
        val engine = GeoRuleEngine.getInstance(app)
        // With no rules loaded the engine returns -1.
        assertEquals(-1.0, engine.attachCriterionProviders(at(LAT)), 0.0)
        engineWith(zone(A, FA, LAT), zone(B, FB, LAT + 0.01))
        // 0.0002 is about 22 m from A's centre, inside its 50 m circle, so the distance is zero.
        assertEquals(0.0, engine.attachCriterionProviders(at(LAT + 0.0002)), 0.0)
        // About 333 - 50 = 283 m to A's edge; B's centre is about 778 m away, so A is the nearest.
        assertEquals(Point(LAT, LNG).getDistanceTo(Point(LAT + 0.003, LNG)) - 50,
            engine.attachCriterionProviders(at(LAT + 0.003)), 1.0)
        // The fix inside A sent an entry; a send still queued at the end would reach the next test's backend.
        waitFor { backend.notifications("fenceEntered").size == 1 }
    }

    /**
     * Parses the rule set with the SDK's own Moshi instance and loads the rules directly, with no
     * backend fetch or session.
     */
    private fun engineWith(vararg rules: String) = GeoRuleEngine.getInstance(app).apply {
        updateRules(DataModule.moshi.adapter(RulesResponse::class.java).fromJson(ruleSet(*rules))!!.rulesSet.rules)
    }

    private fun at(lat: Double, time: Long = System.currentTimeMillis()) = LocationUpdate(time, lat, LNG, 10f, "gps")

    /** A fix at [lat],[LNG] taken at [time], on the simulated location manager, a minute after the last. */
    private fun fix(lat: Double, time: Long) {
        // Advancing the main looper 61 s before each fix places fixes a minute apart in the SDK's
        // clock, independent of the time field.
        val looper = shadowOf(android.os.Looper.getMainLooper())
        looper.idleFor(java.time.Duration.ofSeconds(61))
        val shadow = shadowOf(app.getSystemService(LocationManager::class.java))
        // The same fix goes to both providers, so it reaches the SDK whichever provider it listens
        // to.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
            shadow.simulateLocation(Location(it).apply {
                latitude = lat; longitude = LNG; accuracy = 10f; this.time = time
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
        }
        // Runs the queued main-looper work so the fix is handled before the method returns.
        looper.idle()
    }

    /**
     * checkOut and suppression fill the zoneCheckInOut action; the default geometry is a 50 m
     * circle centred at lat,LNG.
     */
    private fun zone(id: String, fenceId: String, lat: Double, checkOut: Boolean = false, suppression: Int = 0,
                     geometry: String = """{"geometryType":"circle","center":{"latitude":$lat,"longitude":$LNG},"radius":50.0}""") =
        """{"name":"rule $id","filter":{"filterType":"fence","name":"f","fence":{"name":"Fence $fenceId","id":"$fenceId",
          "geometry":$geometry}},
          "actions":[{"actionType":"zoneCheckInOut","checkOut":$checkOut,"notifyApplication":true,
           "suppressionSeconds":$suppression,"zoneId":"$id","zoneName":"Zone $id","zoneDescription":"d"},
           {"actionType":"applicationNotification","customData":{"k":"v"}}]}"""

    /**
     * Valid for an hour from now within 1000 m of LAT,LNG, which covers every fix used here.
     */
    private fun ruleSet(vararg rules: String) = """{"rulesSet":{"id":"rs","creationTime":"${Instant.now()}",
        "validDateRange":{"start":"${Instant.now()}","interval":3600},
        "validArea":{"geometryType":"circle","center":{"latitude":$LAT,"longitude":$LNG},"radius":1000.0},
        "rules":[${rules.joinToString(",")}]},"version":{"major":16,"minor":1,"build":0}}"""

    private companion object {
        const val A = "0b7c1a52-7a0e-4a43-9b55-3f3f6a3c2d01"
        const val B = "5d2e8f10-1c3b-4e7a-8f62-9a1b2c3d4e02"
        const val FA = "a1f0c9e2-3b4d-4c5e-8f70-1a2b3c4d5e03"
        const val FB = "b2e1d0f3-4c5e-4d6f-9a81-2b3c4d5e6f04"
    }
}
