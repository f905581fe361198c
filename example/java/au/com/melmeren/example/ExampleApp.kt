/*
 * Wraps the SDK calls an app makes into a few methods that the run drives in a fixed order:
 * initialise first, then geo-triggering and Tempo start and stop and the zone listing, and reset
 * last. Results come back through listener callbacks. Each callback prints the outcome and then
 * runs the caller's done block. Asynchronous errors and tracking updates arrive through the two
 * receivers registered when the process starts. Both foreground notifications share one
 * low-importance channel but keep separate ids.
 */
package au.com.melmeren.example

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.BlueDotPointService
import au.com.melmeren.point.net.engine.BluedotServiceReceiver
import au.com.melmeren.point.net.engine.InitializationResultListener
import au.com.melmeren.point.net.engine.ServiceManager
import au.com.melmeren.point.net.engine.TempoService
import au.com.melmeren.point.net.engine.TempoTrackingReceiver
import au.com.melmeren.point.net.engine.event.TempoTrackingUpdate
import au.com.melmeren.point.net.engine.ResetResultReceiver
import au.com.melmeren.point.net.engine.TempoServiceStatusListener

/**
 * The example app: what an app does with the SDK and no more. It registers its two receivers,
 * initialises the SDK, starts and stops geo-triggering and Tempo, lists the zones and resets.
 */
class ExampleApp : Application() {

    /**
     * A getter, so ServiceManager.getInstance is called on every use rather than once while the
     * Application object is being constructed.
     */
    private val sdk get() = ServiceManager.getInstance(this)

    override fun onCreate() {
        super.onCreate()
        // Registered in onCreate and never unregistered, so both receivers hear the SDK's
        // broadcasts for the life of the process. RECEIVER_NOT_EXPORTED limits them to broadcasts
        // sent from within the app.
        registerReceiver(ServiceErrorReceiver(), IntentFilter(BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE), RECEIVER_NOT_EXPORTED)
        registerReceiver(TempoReceiver(), IntentFilter(TempoTrackingReceiver.ACTION_TEMPO), RECEIVER_NOT_EXPORTED)
    }

    fun initialise(projectId: String, backendUrl: String, done: () -> Unit) {
        sdk.initialize(projectId, backendUrl, object : InitializationResultListener {
            override fun onInitializationFinished(error: BDError?) {
                // A null error means success, so the line prints ok. done runs after the printing
                // whatever the outcome, so the waiting caller learns that the call finished but
                // not whether it failed.
                println("initialise: ${error?.reason ?: "ok"}")
                println("install ref: ${sdk.installRef}, SDK version: ${sdk.sdkVersion}")
                done()
            }
        })
    }

    fun startGeoTriggering() {
        // The metadata, notification id and foreground notification are all set before the service
        // is started, so they are in place when it runs.
        sdk.customEventMetaData = mapOf("customer" to "example", "store" to "melbourne")
        sdk.setNotificationIDResourceID(GEO_NOTIFICATION_ID)
        sdk.setForegroundServiceNotification(notification("Looking for nearby zones"), true)
        // Started with startForegroundService, so Android expects the service to enter the
        // foreground promptly after it starts.
        startForegroundService(Intent(this, BlueDotPointService::class.java).putExtra("background_mode", false))
    }

    fun stopGeoTriggering() {
        // Stopping goes through the service itself, as a STOP action delivered by startService
        // rather than a stopService call.
        startService(Intent(this, BlueDotPointService::class.java).setAction("STOP"))
    }

    fun printZones() {
        sdk.zonesAndFences.forEach { zone ->
            println("zone ${zone.zoneName} (${zone.zoneId})${if (zone.isCheckOut == true) ", check-out" else ""}")
            zone.getFences().forEach { println("  fence ${it.name} (${it.id})") }
        }
    }

    fun startTempo(destinationId: String) {
        TempoService.builder().destinationId(destinationId).notification(notification("Heading to the store"))
            .notificationId(TEMPO_NOTIFICATION_ID).start(this, object : TempoServiceStatusListener {
                // Only prints, so the caller cannot tell a failed start from a good one.
                override fun onTempoResult(error: BDError?) = println("Tempo start: ${error?.reason ?: "ok"}")
            })
    }

    fun stopTempo() {
        // stop reports its result directly as a nullable error, not through a listener.
        val error = TempoService.stop(this)
        println("Tempo stop: ${error?.reason ?: "ok"}")
    }

    fun isTempoRunning() = TempoService.isRunning(this)

    fun reset(done: () -> Unit) {
        sdk.reset(object : ResetResultReceiver {
            override fun onResetFinished(error: BDError?) {
                // The initialised state is read after the reset has finished, so the printed value
                // shows the state after the reset.
                println("reset: ${error?.reason ?: "ok"}, initialised: ${sdk.isBluedotServiceInitialized}")
                done()
            }
        })
    }

    private fun notification(text: String): Notification {
        // The !! throws if no NotificationManager is available.
        val manager = getSystemService(NotificationManager::class.java)!!
        // Runs for every notification. Creating a channel whose id already exists does not add a
        // second channel, so both notifications share this one.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Location", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL).setContentTitle("Example").setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation).build()
    }

    /**
     * Fed by the receiver registered in onCreate. It only prints the error code and reason.
     */
    class ServiceErrorReceiver : BluedotServiceReceiver() {
        override fun onBluedotServiceError(error: BDError, context: Context) {
            println("SDK error ${error.errorCode}: ${error.reason}")
        }
    }

    /**
     * Gets ETA updates while tracking runs, and an error if tracking stops with one. Both handlers
     * only print.
     */
    class TempoReceiver : TempoTrackingReceiver() {
        override fun onTempoTrackingUpdate(tempoTrackingUpdate: TempoTrackingUpdate, context: Context) {
            println("Tempo ETA ${tempoTrackingUpdate.eta} s, ${tempoTrackingUpdate.etaDirection}")
        }

        override fun tempoStoppedWithError(error: BDError, context: Context) {
            println("Tempo stopped: ${error.reason}")
        }
    }

    companion object {
        const val CHANNEL = "example"
        /**
         * Distinct ids keep the geo-triggering and Tempo foreground notifications from replacing
         * each other.
         */
        const val GEO_NOTIFICATION_ID = 42
        const val TEMPO_NOTIFICATION_ID = 43
    }
}
