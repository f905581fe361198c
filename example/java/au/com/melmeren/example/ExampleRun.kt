/*
 * Plays the device and the user around ExampleApp inside a Robolectric test. It first sets up
 * permissions, location providers, a validated network and WorkManager. Then it calls the app's
 * methods in order and feeds location fixes between them. Robolectric records started services
 * without running them, so the test builds each started service from the recorded intent and
 * drives its lifecycle itself. Time moves in two ways that walk keeps in step: the main looper's
 * clock, and a separate clock field stamped on each fix. Every asynchronous step is awaited by
 * polling the main looper in waitFor.
 */
package au.com.melmeren.example

import android.Manifest
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkManager
import au.com.melmeren.point.net.engine.BlueDotPointService
import au.com.melmeren.point.net.engine.ServiceManager
import au.com.melmeren.point.net.engine.TempoTrackingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The device and the user around [ExampleApp], under Robolectric: grants the permissions, turns
 * location on, runs the services the app starts, walks the device through the demo places of the
 * stubs/ backend (Melbourne CBD), and drives the app's steps. Run by example/run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    private val app = RuntimeEnvironment.getApplication() as ExampleApp
    /**
     * Starts at wall-clock time and grows only by each walk's after value, so successive fixes are
     * exactly that far apart however long the test really takes.
     */
    private var clock = System.currentTimeMillis()

    @Test
    fun run() {
        // A system property can point the run at another backend; otherwise it uses the local stub
        // address.
        val backend = System.getProperty("example.backend") ?: "http://127.0.0.1:8765/"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        // Both providers are switched on because walk simulates each fix on both.
        locationManager.setLocationEnabled(true)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { locationManager.setProviderEnabled(it, true) }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = ShadowNetworkCapabilities.newInstance()
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Gives the active network the INTERNET and VALIDATED capabilities, so code that queries
        // them sees a working connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, network)
        // Done before the app's first SDK call. Initialising WorkManager a second time in the same
        // process throws.
        WorkManager.initialize(app, Configuration.Builder().build())  // androidx.startup does this on a device

        var done = false
        // The done flag is set by the callback. The wait below idles the main looper until then.
        app.initialise(PROJECT_ID, backend) { done = true }
        waitFor { done }

        app.startGeoTriggering()
        // nextStartedService returns and removes the oldest intent the app started, so these pops
        // must follow the starts in the same order. create then startCommand(0, 1) runs the
        // service's onCreate and then its onStartCommand with start id 1.
        val session = Robolectric.buildService(BlueDotPointService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        walk(-37.82000, 144.95500)  // start, clear of every fence
        // The zone list fills asynchronously, so the test polls until it is non-empty before
        // printing it.
        waitFor { ServiceManager.getInstance(app).zonesAndFences.isNotEmpty() }
        app.printZones()
        walk(-37.81810, 144.96950)  // into Federation Square
        walk(-37.80740, 144.95740)  // into the Queen Victoria Market car park (check-out zone)
        walk(-37.81100, 144.95740)  // out of the car park
        walk(-37.81100, 144.95740, after = 61_000)  // still out after the check-out time

        app.startTempo(DESTINATION_ID)
        // The intent popped here is the one that startTempo caused, because the geo-triggering
        // intent was already taken above.
        Robolectric.buildService(TempoTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        walk(-37.81200, 144.96300, after = 61_000)
        walk(-37.81100, 144.96400, after = 61_000)
        app.stopTempo()
        // The stop is awaited by polling, since the service may still be winding down after stop
        // returns.
        waitFor { !app.isTempoRunning() }
        println("Tempo running: ${app.isTempoRunning()}")

        app.stopGeoTriggering()
        // The STOP intent goes to the same controller as a second start with id 2, so the instance
        // already running receives it.
        session.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        done = false
        // done is reused, so it is cleared before the second wait.
        app.reset { done = true }
        waitFor { done }
    }

    /** Moves the simulated device to a fix [after] ms past the previous one and lets the SDK work. */
    private fun walk(latitude: Double, longitude: Double, after: Long = 5_000) {
        // clock and the looper advance by the same after value, so fix times and posted work stay
        // in step.
        clock += after
        // Runs every main-looper task that falls due within the next after ms, such as timers the
        // SDK posted, before the new fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(after))
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
            manager.simulateLocation(Location(it).apply {
                // The same coordinates, accuracy and time go to both providers, so their fixes
                // differ only in the provider name.
                this.latitude = latitude; this.longitude = longitude; accuracy = 8f; time = clock
                // Taken from Robolectric's SystemClock, which idleFor has just advanced, so the
                // fix carries the current elapsed time.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        // The real sleep gives work on background threads time to run. idle then runs whatever
        // they posted back to the main looper.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds, for 30 s at most. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Polls every 20 ms and idles the main looper each time, so callbacks posted to it can run
        // and make done true.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Checked once more after the loop, so a condition met at the deadline still passes.
        // Otherwise check throws IllegalStateException with the message timed out.
        check(done()) { "timed out" }
    }

    companion object {
        const val PROJECT_ID = "51ec9585-0c7d-47c8-a7e3-0e792fd657d2"
        const val DESTINATION_ID = "state-library-victoria"
    }
}
