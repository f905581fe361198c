/*
 * Tests that reset stops a running session, tells the backend, clears the stored key, disabled
 * zones and stored notifications, and lets a later initialize start again with a new install ref.
 * The test starts a session, calls reset with a receiver, and hands the STOP intent the SDK sends
 * to the service, as the host would. It then waits for the callback, the session's end and an
 * empty WorkManager queue before initialising again.
 */
package au.com.melmeren.point.net.engine

import androidx.work.WorkInfo
import androidx.work.WorkManager
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.net.engine.TestBackend.Companion.freshSdk
import au.com.melmeren.point.net.engine.TestBackend.Companion.initialize
import au.com.melmeren.point.net.engine.TestBackend.Companion.startSession
import au.com.melmeren.point.net.engine.TestBackend.Companion.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 13: reset stops everything, clears every store and lets initialise start afresh. */
@RunWith(RobolectricTestRunner::class)
class ResetTest {
    private val backend = TestBackend()
    private val app = freshSdk()

    @After
    fun tearDown() = backend.close()

    @Test
    fun resetStopsTheSessionClearsTheStoresAndAllowsANewInitialise() {
        val sdk = ServiceManager.getInstance(app)
        assertNull(initialize(backend))
        // Kept to show that initialising after the reset makes a new install ref.
        val installRef = sdk.installRef
        val service = startSession()
        waitFor { backend.notifications("geoTriggerStart").isNotEmpty() }
        // A zone disabled before the reset, so its state afterwards shows the reset cleared the
        // disabled list.
        sdk.setZoneDisableByApplication("9572a5b5-95e2-46a3-a2e5-d12f108842c0", true)

        // Null until the receiver runs; the wrapper tells "not called yet" apart from "called with
        // a null error".
        var finished: Result<BDError?>? = null
        sdk.reset(object : ResetResultReceiver {
            override fun onResetFinished(error: BDError?) {
                finished = Result.success(error)
            }
        })
        // The host hands the SDK's STOP intent to the running service.
        val stop = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "STOP" }
        service.withIntent(stop).startCommand(0, 2)
        waitFor { finished != null }

        assertNull(finished!!.getOrNull())
        assertTrue(backend.notifications("sdkReset").isNotEmpty())
        assertFalse(sdk.isBluedotServiceInitialized)
        assertNull(SdkPreferences.getInstance(app).apiKey)
        assertFalse(sdk.isZoneDisabledByApplication("9572a5b5-95e2-46a3-a2e5-d12f108842c0"))
        val store = RainbowNotificationsDb.getDatabase(app).getEventStore()
        runBlocking {
            assertTrue(store.getAllLifecycleNotifications().isEmpty() && store.getAllTriggerNotifications().isEmpty())
        }
        waitFor { !TrackingSession.active }
        // A send stopped by the reset may still queue one retry, which finds no URL and ends.
        waitFor {
            // No enqueued, running or blocked work must remain before initialising again, so a
            // retry left over from the reset cannot touch the new session.
            WorkManager.getInstance(app).getWorkInfos(androidx.work.WorkQuery.fromStates(
                WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).get().isEmpty()
        }

        assertNull(initialize(backend))
        assertNotEquals(installRef, sdk.installRef)
    }
}
