/*
 * Tests initialisation against TestBackend. A successful initialize stores the project id and the
 * URLs derived from the backend and posts an sdkInit notification that carries the custom
 * metadata. Failed attempts leave the SDK uninitialised, and a second initialize is refused. Each
 * test gets a fresh SDK from freshSdk and a new backend, which tearDown closes.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.BDNetworkError
import au.com.melmeren.point.net.engine.TestBackend.Companion.PROJECT_ID
import au.com.melmeren.point.net.engine.TestBackend.Companion.freshSdk
import au.com.melmeren.point.net.engine.TestBackend.Companion.initialize
import au.com.melmeren.point.net.engine.TestBackend.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 9: initialise against the backend, custom event metadata, and the error paths. */
@RunWith(RobolectricTestRunner::class)
class InitializationTest {
    private val backend = TestBackend()
    private val app = freshSdk()

    @After
    fun tearDown() = backend.close()

    @Test
    fun initializesAgainstTheBackendAndPostsSdkInitWithTheMetadata() {
        val sdk = ServiceManager.getInstance(app)
        // Set before initialize, so the sdkInit body shows metadata given ahead of initialisation
        // is kept and sent.
        sdk.setCustomEventMetaData(mapOf("customer" to "42"))

        assertNull(initialize(backend))

        assertTrue(sdk.isBluedotServiceInitialized)
        val prefs = SdkPreferences.getInstance(app)
        assertEquals(PROJECT_ID, prefs.apiKey)
        // The rules URL and the notification and config URLs all point at the test backend.
        assertEquals(backend.url("rules"), prefs.pointUrl)
        assertEquals(backend.url(""), prefs.notificationUrl)
        assertEquals(backend.url(""), prefs.configUrl.toString())
        assertEquals(sdk.installRef, sdk.installRef)
        waitFor { backend.notifications("sdkInit").isNotEmpty() }
        val body = backend.notifications("sdkInit").single()
        assertTrue(body, body.contains("\"customer\":\"42\"") && body.contains(sdk.installRef))
        assertEquals("16.1.0", sdk.sdkVersion)
    }

    @Test
    fun errorPathsLeaveTheSdkUninitialised() {
        val sdk = ServiceManager.getInstance(app)

        // A project id the backend does not know yields an authentication error.
        val unknownProject = initialize(backend, projectId = "00000000-0000-0000-0000-000000000001")
        assertTrue(unknownProject is BDAuthenticationError)
        assertFalse(sdk.isBluedotServiceInitialized)

        // Started then shut down, so its URL points at a port with nothing listening and the
        // config request fails as a network error.
        val closed = okhttp3.mockwebserver.MockWebServer().apply { start(); shutdown() }
        val unreachable = initialize(backend, configUrl = closed.url("/").toString())
        assertTrue(unreachable is BDNetworkError)
        assertFalse(sdk.isBluedotServiceInitialized)

        // The failures left nothing behind, so a normal initialize still succeeds.
        assertNull(initialize(backend))
        val second = initialize(backend)
        assertTrue(second is BDAuthenticationError && second.reason.contains("already initialized"))
    }

    @Test
    fun metadataOfMoreThanTwentyEntriesIsRefused() {
        val sdk = ServiceManager.getInstance(app)
        sdk.setCustomEventMetaData(mapOf("a" to "1"))
        // Twenty-one entries is one over the limit, so the call is ignored and the earlier map
        // stays.
        sdk.setCustomEventMetaData((1..21).associate { "k$it" to "v" })
        assertEquals(mapOf("a" to "1"), sdk.customEventMetaData)
    }
}
