/*
 * Runs the global config and remote config clients against a MockWebServer. It checks the request
 * paths, the stored endpoints and how errors are reported. A registered local receiver collects
 * broadcast errors, and the main looper is idled before they are read. The logger does nothing, so
 * the calls run without writing log output.
 */
package au.com.melmeren.point.api

import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.model.TempoConfig
import au.com.melmeren.model.UseCaseType
import au.com.melmeren.point.AppPreferences
import au.com.melmeren.point.BDRemoteConfigError
import au.com.melmeren.point.background.refreshGlobalConfig
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.Logger
import au.com.melmeren.point.net.engine.RemoteConfigFetcher
import au.com.melmeren.point.net.engine.RemoteConfigResult
import au.com.melmeren.point.net.engine.SdkPreferences
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The global config and remote config calls against a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
class ConfigApiTest {

    private val server = MockWebServer()
    private val logger = object : Logger {
        override fun log(message: String, toFile: Boolean, toConsole: Boolean) {}
    }

    /**
     * Shuts down the server after each test.
     */
    @After
    fun stop() = server.shutdown()

    /**
     * Waits up to 5 seconds for the next request. If none arrives, the !! fails the test.
     */
    private fun path() = server.takeRequest(5, TimeUnit.SECONDS)!!.path

    @Test
    fun globalConfigStoresTheThreeEndpointsAndReportsAnUnknownProject() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val prefs = SdkPreferences.getInstance(context)
        val reported = mutableListOf<BDError>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context, intent: Intent) {
                @Suppress("DEPRECATION")
                reported += intent.getParcelableExtra<BDError>("bluedot_error")!!
            }
        }, IntentFilter("bluedot_point_service_error"))
        val api = ApiServiceFactory.createGlobalConfigService(server.url("/").toString())
        // A suspend lambda, so each refresh repeats the same call with the same project id and
        // stores.
        val refresh = suspend { refreshGlobalConfig("project-1", api, prefs, AppPreferences(context), logger) }

        server.enqueue(MockResponse().setBody(
            """{"pointApiUrl":"http://h/rules","notificationUrl":"http://h/notify/","sdkConfigUrl":"http://h/sdk/","extra":1}"""))
        // The unknown extra field is ignored, and the three URLs are stored.
        refresh()
        assertEquals("/globalconfig/project-1", path())
        assertEquals("http://h/rules", prefs.pointUrl)
        assertEquals("http://h/notify/", prefs.notificationUrl)
        // configUrl is compared as a URL because prefs exposes it with that type.
        assertEquals(URL("http://h/sdk/"), prefs.configUrl)

        // 403 and 404 reach the app as an authentication error; a 500 is only logged and keeps the endpoints.
        for (code in listOf(403, 404, 500)) {
            server.enqueue(MockResponse().setResponseCode(code))
            refresh()
        }
        // Runs the broadcasts posted to the main looper so that the receiver sees them.
        shadowOf(Looper.getMainLooper()).idle()
        // Two errors arrive, for 403 and 404, and none for 500.
        assertEquals(listOf(3, 3), reported.map { it.errorCode })
        assertTrue(reported.all { it.reason == "Invalid ProjectID" && it.isFatal })
        // Failed refreshes leave the stored point URL unchanged.
        assertEquals("http://h/rules", prefs.pointUrl)
    }

    @Test
    fun remoteConfigIsParsedAndAFailureBecomesBDRemoteConfigError() = runBlocking {
        val projectId = UUID.randomUUID()
        val url = server.url("/sdk/").toUrl()

        server.enqueue(MockResponse().setBody(
            """{"useCaseType":"RETAIL","tempo":{"tempoTimeoutPeriod":600},"remoteConfigUpdateInterval":3600}"""))
        // The cast to the success type fails the test if the fetch returned an error.
        val ok = RemoteConfigFetcher.fetchRemoteConfig(url, projectId) as RemoteConfigResult.RemoteConfigSuccess
        assertEquals("/sdk/config/$projectId", path())
        // The body gives only 600, so the 60 in TempoConfig(600, 60) comes from a default.
        assertEquals(RemoteConfig(tempo = TempoConfig(600, 60), useCaseType = UseCaseType.RETAIL,
            remoteConfigUpdateInterval = 3600), ok.remoteConfig)

        // A server error and an explicit null are both errors of the remote config.
        server.enqueue(MockResponse().setResponseCode(500))
        // Queued responses are served in order: the 500 first, then the explicit null.
        server.enqueue(MockResponse().setBody("""{"useCaseType":null}"""))
        repeat(2) {
            val failed = RemoteConfigFetcher.fetchRemoteConfig(url, projectId) as RemoteConfigResult.RemoteConfigError
            assertTrue(failed.configError is BDRemoteConfigError)
            // 13 matches the BDRemoteConfigError code asserted in ErrorsTest.
            assertEquals(13, failed.configError.errorCode)
        }
    }
}
