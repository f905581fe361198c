package au.com.melmeren.point.net.engine

import android.location.LocationManager
import au.com.melmeren.point.net.engine.TestBackend.Companion.LAT
import au.com.melmeren.point.net.engine.TestBackend.Companion.freshSdk
import au.com.melmeren.point.net.engine.TestBackend.Companion.initialize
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 10: the geo-triggering session, started and stopped as the host runs the service. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val backend = TestBackend()
    private val app = freshSdk()

    @After
    fun tearDown() = backend.close()

    @Test
    fun sessionDownloadsRulesAroundTheFixAndPostsStartAndStop() {
        assertNull(initialize(backend))
        val service = startSession(notificationId = 77)

        val shadow = shadowOf(service.get())
        assertEquals(77, shadow.lastForegroundNotificationId)
        assertEquals(ServiceManagerWorker.getInstance(app).notification, shadow.lastForegroundNotification)
        waitFor { backend.requests.any { it.first == "/rules" } }
        assertTrue(backend.requests.first { it.first == "/rules" }.second.contains(LAT.toString()))
        waitFor { backend.notifications("geoTriggerStart").isNotEmpty() }
        assertTrue(ServiceManagerWorker.getInstance(app).isGeoTriggeringEnqueued)

        stopSession(service)
        waitFor { backend.notifications("geoTriggerStop").isNotEmpty() }
        assertFalse(ServiceManagerWorker.getInstance(app).isGeoTriggeringEnqueued)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        waitFor { locations.locationUpdateListeners.isEmpty() && locations.locationUpdatePendingIntents.isEmpty() }
    }
}
