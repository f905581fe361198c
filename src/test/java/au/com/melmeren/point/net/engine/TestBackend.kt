/*
 * Provides the mock backend and shared helpers that the SDK tests use. A TestBackend starts a
 * MockWebServer whose dispatcher records every path and body, then pops any scripted status code
 * for that path. Otherwise it answers global config, remote config, rules, tempo and notification
 * posts with canned JSON, and the global config points the SDK's other URLs back at the same
 * server. The companion resets the SDK singletons and WorkManager for a fresh SDK, drives the main
 * looper in waitFor, and wraps initialisation, service start and stop, notifications, error
 * receivers and simulated fixes. Tests call freshSdk, then initialize, before starting a session
 * or Tempo.
 */
package au.com.melmeren.point.net.engine

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * The SDK's backend for tests, on a local MockWebServer: global config for [PROJECT_ID] (404 for
 * any other), remote config, rules, lifecycle/trigger notifications and Tempo. Every request is
 * kept in [requests]; [codes] scripts the next status codes of a path.
 */
class TestBackend : AutoCloseable {
    val server = MockWebServer()
    /**
     * Pairs of request path and body, in arrival order; a thread-safe list because the dispatcher
     * runs on the server's threads while tests read it.
     */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Per path, each request takes the next queued code; a missing or empty queue means 200.
     * Access is synchronised with the dispatcher.
     */
    val codes = mutableMapOf<String, ArrayDeque<Int>>()
    /**
     * Body served for any /config/ path; an empty object unless a test sets it before
     * initialising.
     */
    var remoteConfig = "{}"
    /** One check-in zone with a 50 m circle fence at [LAT],[LNG] on a 1 km page around it. */
    var rules = """{"rulesSet":{"id":"rs1","creationTime":"${org.threeten.bp.Instant.now()}",
      "validDateRange":{"start":"${org.threeten.bp.Instant.now()}","interval":3600},
      "validArea":{"geometryType":"circle","center":{"latitude":$LAT,"longitude":$LNG},"radius":1000.0},
      "rules":[{"name":"zone","filter":{"filterType":"fence","name":"f1","fence":{"name":"Fence 1",
        "id":"16c5f721-9933-499e-ab9d-c014e14e4c80","geometry":{"geometryType":"circle",
        "center":{"latitude":$LAT,"longitude":$LNG},"radius":50.0}}},
       "actions":[{"actionType":"zoneCheckInOut","checkOut":false,"notifyApplication":true,"suppressionSeconds":60,
        "zoneId":"9572a5b5-95e2-46a3-a2e5-d12f108842c0","zoneName":"Zone 1","zoneDescription":"d"}]}]},
     "version":{"major":16,"minor":1,"build":0}}"""
    /**
     * Canned Tempo answer; TempoTest expects its eta of 300 in the update it receives.
     */
    var tempo = """{"triggerChainId":"chain-1","eta":300,"etaDirection":"approaching"}"""

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // Recorded before the scripted code is applied, so refused requests are counted
                // too, which the no-retry test relies on.
                requests += path to request.body.readUtf8()
                // Example: a queue of [404, 403] answers 404, then 403, then 200 for every later
                // request to that path.
                val code = synchronized(codes) { codes[path]?.removeFirstOrNull() } ?: 200
                // A refusal carries no body and skips routing entirely.
                if (code != 200) return MockResponse().setResponseCode(code)
                return when {
                    // Only a path ending in PROJECT_ID gets config; its pointApiUrl ends in /rules
                    // to hit the rules branch, and its notificationUrl is the root, so
                    // notification posts arrive at path "/".
                    path.startsWith("/globalconfig/") ->
                        if (path.endsWith(PROJECT_ID)) json(
                            """{"pointApiUrl":"${url("rules")}","notificationUrl":"${url("")}","sdkConfigUrl":"${url("")}"}"""
                        ) else MockResponse().setResponseCode(404)
                    path.startsWith("/config/") -> json(remoteConfig)
                    path == "/rules" -> json(rules)
                    path == "/v2/tempo/" -> json(tempo)
                    else -> MockResponse().setResponseCode(200)
                }
            }
        }
        server.start()
    }

    /**
     * The path is appended after a slash, so url("") is the server root and url("rules") is
     * /rules.
     */
    fun url(path: String) = server.url("/$path").toString()

    /** Bodies posted to the notification endpoint that carry [eventType] (e.g. "sdkInit"). */
    fun notifications(eventType: String) =
        requests.filter { it.first == "/" && it.second.contains("\"$eventType\"") }.map { it.second }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    override fun close() = server.shutdown()

    companion object {
        const val PROJECT_ID = "6d0f2b4e-3f53-4c55-9a4b-2f8e0c9b1a77"
        const val LAT = -37.8183
        const val LNG = 144.9671

        // Robolectric's application for the current test, shared by every helper below.
        val app: Application get() = RuntimeEnvironment.getApplication()

        /**
         * A fresh SDK for each test: the singletons keep the previous test's context, so they are
         * dropped; WorkManager runs its work on one background thread.
         */
        fun freshSdk(grantLocation: Boolean = true): Application {
            // Each SDK singleton named here has its statics reset; a name with no class behind it
            // is skipped by clearStatics.
            listOf(
                "ServiceManagerWorker", "ServiceManager", "SdkPreferences", "LocalDataStore", "SdkConfig",
                "TrackingSession", "LocationEngine", "RuleUpdateRepository", "GeoRuleEngine", "FenceCheckoutEngine",
                "FenceChangeTracker", "RemoteConfigCache", "ViewStateLoader", "ShakeDetector", "SessionLog", "SpeedTracker"
            ).forEach { clearStatics("au.com.melmeren.point.net.engine.$it") }
            clearStatics("au.com.melmeren.point.data.RainbowNotificationsDb")
            // WorkManagerImpl's statics are cleared so the delegate installed below becomes the
            // only instance.
            clearStatics("androidx.work.impl.WorkManagerImpl")
            // A validated network, which WorkManager's network constraint asks for.
            val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)!!
            val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // The capabilities are attached to the active network, which is what the platform
            // reports back to WorkManager's constraint check.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            // One thread serves as both WorkManager's executor and task executor, so work runs in
            // order, one job at a time.
            val background = Executors.newSingleThreadExecutor()
            // WorkManager's test instance keeps its work in an in-memory database, so no test
            // inherits another's work.
            val configuration = Configuration.Builder().setExecutor(background).setTaskExecutor(background)
                .setDefaultProcessName(Application.getProcessName()).setMinimumLoggingLevel(android.util.Log.DEBUG).build()
            // createTestWorkManager is found by reflection and invoked statically; setDelegate
            // then makes its result the instance that WorkManager hands out.
            WorkManagerImpl.setDelegate(Class.forName("androidx.work.impl.WorkManagerImplExtKt").getMethod(
                "createTestWorkManager", Context::class.java, Configuration::class.java, TaskExecutor::class.java
            ).invoke(null, app, configuration, WorkManagerTaskExecutor(background)) as WorkManagerImpl)
            // Location permissions are granted unless a test passes false.
            if (grantLocation) shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            )
            return app
        }

        // Resets the non-final statics of a class and its nested classes: Booleans to false and
        // references to null, while other primitives keep their values. A class that cannot be
        // loaded is skipped silently, and final fields are never touched.
        private fun clearStatics(className: String) {
            val type = runCatching { Class.forName(className) }.getOrNull() ?: return
            (listOf(type) + type.declaredClasses).flatMap { it.declaredFields.toList() }
                .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && !java.lang.reflect.Modifier.isFinal(it.modifiers) }
                .forEach {
                    it.isAccessible = true
                    // return@forEach skips only this field, so an int or long static keeps
                    // whatever the last test left in it.
                    it.set(null, if (it.type == Boolean::class.javaPrimitiveType) false else if (it.type.isPrimitive) return@forEach else null)
                }
        }

        /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
        fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        /** Initialises the SDK against [backend] as an app does; returns the listener's error. */
        fun initialize(backend: TestBackend, projectId: String = PROJECT_ID, configUrl: String = backend.url("")): BDError? {
            // The wrapper tells "listener not called yet" apart from a successful call whose error
            // is null.
            var result: Result<BDError?>? = null
            ServiceManager.getInstance(app).initialize(projectId, configUrl, object : InitializationResultListener {
                override fun onInitializationFinished(error: BDError?) {
                    result = Result.success(error)
                }
            })
            waitFor { result != null }
            return result!!.getOrNull()
        }

        /** Starts BlueDotPointService the way the host does, with a foreground notification. */
        fun startSession(notificationId: Int = 77): org.robolectric.android.controller.ServiceController<BlueDotPointService> {
            // The notification and its id are set before the service starts, so its first start
            // command can go to the foreground.
            ServiceManager.getInstance(app).setForegroundServiceNotification(notification(), true)
            ServiceManager.getInstance(app).setNotificationIDResourceID(notificationId)
            // The fix is set before the start, so the session's first location is at the fence
            // centre.
            simulateLocation(app, LAT, LNG)
            return org.robolectric.Robolectric.buildService(BlueDotPointService::class.java,
                android.content.Intent(app, BlueDotPointService::class.java).putExtra("background_mode", false))
                .create().startCommand(0, 1)
        }

        fun stopSession(service: org.robolectric.android.controller.ServiceController<BlueDotPointService>) {
            // The STOP action is delivered to the same service instance as a second start command
            // with startId 2.
            service.withIntent(android.content.Intent(app, BlueDotPointService::class.java).setAction("STOP")).startCommand(0, 2)
        }

        fun notification(): android.app.Notification {
            val manager = app.getSystemService(android.app.NotificationManager::class.java)!!
            // The "sdk" channel is created before building, so the notification always has a
            // channel to use.
            manager.createNotificationChannel(android.app.NotificationChannel("sdk", "SDK", android.app.NotificationManager.IMPORTANCE_LOW))
            return android.app.Notification.Builder(app, "sdk").setContentTitle("Tracking").build()
        }

        /** The errors that reach an app's BluedotServiceReceiver subclass from now on. */
        fun serviceErrors(): List<BDError> {
            val errors = CopyOnWriteArrayList<BDError>()
            app.registerReceiver(object : BluedotServiceReceiver() {
                override fun onBluedotServiceError(error: BDError, context: Context) {
                    errors += error
                }
            }, android.content.IntentFilter(BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE), Context.RECEIVER_NOT_EXPORTED)
            return errors
        }

        /** Sets a simulated fix on the platform location manager, which the location client reads. */
        fun simulateLocation(context: Context, latitude: Double, longitude: Double, accuracy: Float = 10f) {
            val manager = context.getSystemService(LocationManager::class.java)
            val shadow = shadowOf(manager)
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
                shadow.setProviderEnabled(it, true)
                shadow.simulateLocation(Location(it).apply {
                    this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
                })
            }
        }
    }
}
