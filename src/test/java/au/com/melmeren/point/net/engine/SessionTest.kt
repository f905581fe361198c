/*
 * Tests BlueDotPointService running a geo-triggering session end to end against the mock backend.
 * The first test covers a foreground start with the host's notification and id, rules fetched
 * around the simulated fix, the start and stop notifications, the enqueued worker flag, and the
 * release of every location registration on stop. The second test starts the service with no
 * foreground notification and drives the process lifecycle into the background. It checks that
 * fixes then arrive through a PendingIntent rather than a listener and still produce a fence
 * entry.
 */
package au.com.melmeren.point.net.engine

import android.location.LocationManager
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import au.com.melmeren.point.net.engine.TestBackend.Companion.LAT
import au.com.melmeren.point.net.engine.TestBackend.Companion.LNG
import au.com.melmeren.point.net.engine.TestBackend.Companion.freshSdk
import au.com.melmeren.point.net.engine.TestBackend.Companion.initialize
import au.com.melmeren.point.net.engine.TestBackend.Companion.simulateLocation
import au.com.melmeren.point.net.engine.TestBackend.Companion.startSession
import au.com.melmeren.point.net.engine.TestBackend.Companion.stopSession
import au.com.melmeren.point.net.engine.TestBackend.Companion.waitFor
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

/** Issues 10 and 19: the geo-triggering session, started and stopped as the host runs the service, in the background. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val backend = TestBackend()
    private val app = freshSdk()

    @After
    fun tearDown() = backend.close()

    @Test
    fun sessionDownloadsRulesAroundTheFixAndPostsStartAndStop() {
        assertNull(initialize(backend))
        // startSession hands 77 to ServiceManager before starting, so the service's foreground
        // call must use that id and the worker's notification.
        val service = startSession(notificationId = 77)

        val shadow = shadowOf(service.get())
        assertEquals(77, shadow.lastForegroundNotificationId)
        assertEquals(ServiceManagerWorker.getInstance(app).notification, shadow.lastForegroundNotification)
        waitFor { backend.requests.any { it.first == "/rules" } }
        // startSession simulated its fix at LAT, so the rules request body carrying LAT shows the
        // page was asked for around that fix.
        assertTrue(backend.requests.first { it.first == "/rules" }.second.contains(LAT.toString()))
        waitFor { backend.notifications("geoTriggerStart").isNotEmpty() }
        // The enqueued flag is expected true while the session runs and false once it is stopped.
        assertTrue(ServiceManagerWorker.getInstance(app).isGeoTriggeringEnqueued)

        stopSession(service)
        waitFor { backend.notifications("geoTriggerStop").isNotEmpty() }
        assertFalse(ServiceManagerWorker.getInstance(app).isGeoTriggeringEnqueued)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Both kinds of registration must go, since a session may hold either listeners or pending
        // intents.
        waitFor { locations.locationUpdateListeners.isEmpty() && locations.locationUpdatePendingIntents.isEmpty() }
    }

    @Test
    fun withNoForegroundNotificationTheBackgroundAppGetsFixesThroughThePendingIntent() {
        assertNull(initialize(backend))
        // 0.003 degrees is about 334 m north, well outside the 50 m fence, so moving to the centre
        // later is a real entry.
        simulateLocation(app, LAT + 0.003, LNG)  // outside the fence
        // No background_mode extra and no setForegroundServiceNotification call, unlike
        // startSession.
        Robolectric.buildService(BlueDotPointService::class.java, Intent(app, BlueDotPointService::class.java)).create().startCommand(0, 1)
        waitFor { ServiceManager.getInstance(app).zonesAndFences.isNotEmpty() && ServiceManagerWorker.getInstance(app).isGeoTriggeringEnqueued }

        // The process lifecycle is cast to LifecycleRegistry so events can be sent by hand; resume
        // then pause leaves the app in the background.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        waitFor { locations.locationUpdatePendingIntents.isNotEmpty() }
        // In the background the fixes must come only through the pending intent, with no listener
        // left registered.
        assertTrue(locations.locationUpdateListeners.isEmpty())

        // The centre fix is inside the fence, so a fenceEntered notification proves the
        // pending-intent path delivers fixes to the engine.
        simulateLocation(app, LAT, LNG)
        waitFor { backend.notifications("fenceEntered").isNotEmpty() }
    }
}
