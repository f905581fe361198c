/*
 * Drives the SDK's setup and long-running services from one singleton whose persistent flags
 * outlive the process. initialize checks the project id and resolves the endpoints and remote
 * config on an IO coroutine. Only then does it set the initialised flag, register the local
 * broadcast receivers and schedule a daily config refresh; the constructor re-registers them when
 * the flag is already set. The session-start broadcast sets the geo-triggering flag, and
 * cleanUpGeoTriggering and reset clear it before posting a stop event, so each start gets one
 * stop. reset waits for its lifecycle posts to finish before it cancels work and wipes the stores.
 */
package au.com.melmeren.point.net.engine

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import au.com.melmeren.FenceDetailsCache
import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.BDNetworkError
import au.com.melmeren.point.BDPersistenceError
import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.CustomEventMetaDataSetError
import au.com.melmeren.point.InvalidProjectIdError
import au.com.melmeren.point.PointUtils
import au.com.melmeren.point.ServiceErrorReporter
import au.com.melmeren.point.api.ApiServiceFactory
import au.com.melmeren.point.background.GlobalConfigRefreshWorker
import au.com.melmeren.point.background.NotificationRetryScheduler
import au.com.melmeren.point.background.RuleDownloadScheduler
import au.com.melmeren.point.background.refreshGlobalConfig
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.data.NotificationSender
import au.com.melmeren.point.net.engine.event.AppInfo
import au.com.melmeren.point.net.engine.event.DeviceInfo
import au.com.melmeren.point.net.engine.event.LifecycleNotification
import au.com.melmeren.point.net.engine.event.TempoTrackingUpdate
import au.com.melmeren.point.net.engine.event.TriggerEvent
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The SDK's controller behind [ServiceManager], [TempoService] and the services: initialisation
 * against the backend, the install ref, custom event metadata, the foreground notifications,
 * zones, the geo-triggering state, Tempo, lifecycle notifications, the error relay to the app
 * and reset. The initialised and geo-triggering flags and the install ref live in the "bdprefs"
 * store, so they survive a restart and are cleared with it on reset.
 */
class ServiceManagerWorker private constructor(private val context: Context) : CoroutineScope {

    /**
     * A SupervisorJob keeps one failed launch from cancelling the others and later launches
     * running on the IO pool.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Both are getters, so each use calls getInstance or getSharedPreferences again instead of
     * holding a reference.
     */
    private val preferences get() = SdkPreferences.getInstance(context)
    private val flags get() = context.getSharedPreferences("bdprefs", Context.MODE_PRIVATE)
    private val logger = ContextMessageSink(context)

    /** Sent with every notification's AppInfo; a map of more than 20 entries is refused. */
    var customEventMetaData: Map<String, String>? = null
        set(value) {
            // Up to 20 entries are kept. With 21 or more, an error is broadcast and the previous
            // map stays in place. Null clears the map.
            if (value != null && value.size > 20) {
                PointUtils.broadcastError(CustomEventMetaDataSetError(), context)
                return
            }
            field = value
        }

    /** The app's geo-triggering foreground notification and its id. */
    var notification: Notification? = null
        private set
    /**
     * Only stored and reported by isForeground; setNotification sets it together with the
     * notification.
     */
    private var foreground = false
    /**
     * Default id of the geo-triggering notification, replaced by setGeoTriggerNotificationId.
     */
    private var geoTriggerNotificationId = 10000

    private var tempoNotification: Notification? = null
    /**
     * Default id of the Tempo notification, replaced by each startTempo that starts a new tracker.
     */
    private var tempoNotificationId = 10001
    private var tempoTracker: TempoTracker? = null

    /** Destination id of the running Tempo request; cleared when its updates are removed. */
    var tempoDestinationId: String? = null

    /**
     * Replaced wholesale by setZones and reset; setZoneDisabled changes its entries in place.
     */
    private var zones = ArrayList<ZoneInfo>()
    private var lifecycleObserver: SdkLifecycleObserver? = null
    /**
     * Keeps register and unregister paired across repeated attach and detach calls.
     */
    private var receiversRegistered = false

    /** Relays the SDK's local error broadcast to the app's BluedotServiceReceiver. */
    private val errorRelay = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the error extra is ignored.
            val error = intent.getParcelableExtra<BDError>("bluedot_error") ?: return
            // setPackage limits the broadcast to this app's own receivers.
            context.sendBroadcast(Intent(BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE)
                .setPackage(context.packageName)
                .putExtra(BluedotServiceReceiver.EXTRA_SERVICE_ERROR, error))
        }
    }

    /** The first applied rule set marks the session started: it is resumed after a restart. */
    private val sessionStarted = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Sets the flag that refreshNotification, cleanUpGeoTriggering and reset read. Every
            // such broadcast also posts a start event.
            flags.edit().putBoolean(KEY_GEO_TRIGGERING, true).apply()
            postLifecycle { TriggerEvent.GeoTriggerStartEvent(it) }
        }
    }

    /** Tempo errors end tracking and reach the app's TempoTrackingReceiver. */
    private val tempoErrorRelay = ErrorListener { error ->
        context.sendBroadcast(Intent(TempoTrackingReceiver.ACTION_TEMPO)
            .setPackage(context.packageName)
            .putExtra(TempoTrackingReceiver.EXTRA_TEMPO_ERROR, error))
    }

    init {
        // After a process restart the stored flag is still set, so the receivers and the lifecycle
        // observer come back without a new initialize.
        if (isInitialized()) attach()
    }

    fun isInitialized(): Boolean = flags.getBoolean(KEY_INITIALIZED, false)

    val isGeoTriggeringEnqueued: Boolean
        get() = flags.getBoolean(KEY_GEO_TRIGGERING, false)

    /**
     * Stores the project id, fetches the endpoints and the remote config, then marks the SDK
     * initialised, posts SdkInit and answers the listener on the main thread; any failure leaves
     * the SDK uninitialised and reaches the listener as a BDError.
     */
    fun initialize(apiKey: String, listener: InitializationResultListener) {
        // Stored before the backend check, so the key stays set even when initialisation fails.
        preferences.setApiKey(apiKey)
        launch {
            val error = initializeWithBackend(apiKey)
            if (error == null) {
                // The flag is set only on success, before the receivers are attached.
                flags.edit().putBoolean(KEY_INITIALIZED, true).apply()
                attach()
                scheduleGlobalConfigRefresh()
                // join holds the answer to the listener until the SdkInit post has finished.
                postLifecycle { TriggerEvent.SdkInitEvent(it) }.join()
            }
            // Answers the listener on the main thread, with null on success.
            withContext(Dispatchers.Main) { listener.onInitializationFinished(error) }
        }
    }

    private suspend fun initializeWithBackend(apiKey: String): BDError? {
        val projectId = try {
            // A project id that is not a UUID fails here, before any network call.
            UUID.fromString(apiKey)
        } catch (e: IllegalArgumentException) {
            return InvalidProjectIdError()
        }
        // Creates and stores the install ref now if none exists yet.
        getInstallId()

        var reported: BDError? = null
        var endpointsStored = false
        // Forwards every callback to the preferences but notes when the point API URL arrives,
        // which the check below needs.
        val endpoints = object : ZoneListener by preferences {
            override fun onPointApiUrlChanged(pointUrl: String) {
                endpointsStored = true
                preferences.onPointApiUrlChanged(pointUrl)
            }
        }
        val errors = object : ServiceErrorReporter {
            // Keeps the last error the refresh reports.
            override fun reportServiceError(error: BDError) {
                reported = error
            }
        }
        val configApi = try {
            ApiServiceFactory.createGlobalConfigService(preferences.globalConfigUrl)
        } catch (e: IllegalArgumentException) {
            return BDNetworkError("Invalid global config URL: ${e.message}", true)
        }
        refreshGlobalConfig(apiKey, configApi, endpoints, errors, logger)
        // A reported error is returned ahead of the checks below.
        reported?.let { return it }
        val configUrl = preferences.configUrl
        // Both a point URL and a config URL are needed; without either one, the backend counts as
        // unreachable.
        if (!endpointsStored || configUrl == null) {
            return BDNetworkError("Unable to reach the global config service", true)
        }

        return when (val result = RemoteConfigFetcher.fetchRemoteConfig(configUrl, projectId)) {
            is RemoteConfigResult.RemoteConfigSuccess -> {
                // The config is cached before success is reported.
                RemoteConfigCache.saveAndSchedule(result.remoteConfig, context)
                null
            }
            is RemoteConfigResult.RemoteConfigError -> result.configError
        }
    }

    private fun scheduleGlobalConfigRefresh() {
        // Runs once a day, only while the network constraints hold. KEEP leaves an existing
        // schedule alone, so a repeated initialise does not restart its period.
        val request = PeriodicWorkRequest.Builder(GlobalConfigRefreshWorker::class.java, 1, TimeUnit.DAYS)
            .setConstraints(PointUtils.networkConstraints())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(GLOBAL_CONFIG_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Starts relaying errors, watching for the session start and the app's foreground state. */
    private fun attach() {
        // Locks on this instance, the same monitor that detach and getInstallId use.
        synchronized(this) {
            if (!receiversRegistered) {
                val broadcasts = LocalBroadcastManager.getInstance(context)
                broadcasts.registerReceiver(errorRelay, IntentFilter("bluedot_point_service_error"))
                broadcasts.registerReceiver(sessionStarted, IntentFilter("bluedot_point_service_started_successful"))
                receiversRegistered = true
            }
            // The observer is built once, and detach leaves it in place.
            if (lifecycleObserver == null) lifecycleObserver = SdkLifecycleObserver(context)
        }
    }

    private fun detach() {
        synchronized(this) {
            if (receiversRegistered) {
                val broadcasts = LocalBroadcastManager.getInstance(context)
                broadcasts.unregisterReceiver(errorRelay)
                broadcasts.unregisterReceiver(sessionStarted)
                receiversRegistered = false
            }
        }
    }

    /**
     * Posts a lifecycle notification through the event store, which keeps it for retry when the
     * backend can't be reached. Nothing is posted before the endpoints are known.
     */
    private fun postLifecycle(event: (AppState) -> TriggerEvent): Job {
        // Read at call time, before launching, so the post uses the values current when it was
        // requested.
        val apiKey = preferences.apiKey
        val notificationUrl = preferences.notificationUrl
        val installRef = getInstallId()
        return launch {
            // Without a key or a notification URL the job ends without posting, and a join on it
            // still returns.
            if (apiKey == null || notificationUrl == null) return@launch
            // The api key and the install ref must be UUID strings, or UUID.fromString throws
            // inside the job.
            val notification = LifecycleNotification(
                appInfo = AppInfo.generate(context),
                triggerEvents = listOf(event(AppState.loadState(context))),
                installRef = UUID.fromString(installRef),
                deviceInfo = DeviceInfo(),
                projectId = UUID.fromString(apiKey),
                retryCount = 0
            )
            NotificationSender.sendAndNotify(
                notification,
                RainbowNotificationsDb.getDatabase(context).getEventStore(),
                ApiServiceFactory.createNotificationService(notificationUrl),
                NotificationRetryScheduler(context),
                logger
            )
        }
    }

    /** A random UUID made on first use and kept until reset. */
    fun getInstallId(): String = synchronized(this) {
        // The lock keeps two first callers from storing two different ids. apply updates the
        // in-memory value at once, so a second call reads the same id before the disk write
        // completes.
        flags.getString(KEY_INSTALL_REF, null) ?: UUID.randomUUID().toString().also {
            flags.edit().putString(KEY_INSTALL_REF, it).apply()
        }
    }

    fun isZoneDisabled(zone: String): Boolean = LocalDataStore.getInstance(context).isZoneDisabled(zone)

    /** Disables the zone for this device when [disable] is true, enables it otherwise. */
    fun setZoneDisabled(zone: String, disable: Boolean) {
        val store = LocalDataStore.getInstance(context)
        if (disable) {
            try {
                store.addDisabledZone(zone)
            } catch (e: EngineException) {
                // A failed save broadcasts a persistence error and returns before the in-memory
                // zones change, so both the store and the zones stay enabled.
                PointUtils.broadcastError(BDPersistenceError(e.message ?: "Unable to disable zone"), context)
                return
            }
        } else {
            // Enabling has no failure path here.
            store.removeDisabledZone(zone)
        }
        // Every current ZoneInfo with this id follows the stored state.
        zones.filter { it.zoneId == zone }.forEach { if (disable) it.disableZone() else it.enableZone() }
    }

    /**
     * Returns the live list, so callers see later changes made by setZoneDisabled.
     */
    fun getZones(): ArrayList<ZoneInfo> = zones

    fun setZones(zones: ArrayList<ZoneInfo>) {
        this.zones = zones
    }

    fun setNotification(notification: Notification?, foreground: Boolean) {
        this.notification = notification
        this.foreground = foreground
    }

    fun isForeground(): Boolean = foreground

    fun setGeoTriggerNotificationId(notificationId: Int) {
        geoTriggerNotificationId = notificationId
    }

    fun getGeoTriggerNotificationId(): Int = geoTriggerNotificationId

    /**
     * Called after one foreground service stops: when both shared a notification id, stopping one
     * removed the other's notification, so the one still running posts its own again.
     */
    fun refreshNotification() {
        // Does nothing when the notification service is unavailable.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val tempo = tempoNotification
        val geoTrigger = notification
        // Tempo takes precedence: at most one notification is posted again, and it is Tempo's
        // whenever Tempo runs.
        if (hasTempoService() && tempo != null) {
            manager.notify(tempoNotificationId, tempo)
        } else if (isGeoTriggeringEnqueued && TrackingSession.active && geoTrigger != null) {
            // The geo-triggering notification is posted again only while the session flag is set
            // and the tracking session is active.
            manager.notify(geoTriggerNotificationId, geoTrigger)
        }
    }

    /** The notification of a running foreground service, or null when none runs. */
    fun getRunningServiceNotification(): Notification? = when {
        // Uses the same precedence as refreshNotification, Tempo first.
        hasTempoService() -> tempoNotification
        TrackingSession.active -> notification
        else -> null
    }

    /** Called when the geo-triggering session has shut down: posts GeoTriggerStop once. */
    fun cleanUpGeoTriggering() {
        // The flag is cleared before posting, so a second call finds it false and posts nothing.
        if (!isGeoTriggeringEnqueued) return
        flags.edit().putBoolean(KEY_GEO_TRIGGERING, false).apply()
        postLifecycle { TriggerEvent.GeoTriggerStopEvent(it) }
    }

    fun startTempo(
        destinationId: String,
        notificationId: Int,
        notification: Notification,
        listener: TempoServiceStatusListener
    ) {
        // A tracker whose service still runs is restarted with the new destination, and its
        // notification and id stay as they were.
        tempoTracker?.takeIf { hasTempoService() }?.let {
            it.start(destinationId, listener)
            return
        }
        val apiKey = preferences.apiKey
        val notificationUrl = preferences.notificationUrl
        // Incomplete setup is reported through the listener, not as an exception.
        if (!isInitialized() || apiKey == null || notificationUrl == null) {
            listener.onTempoResult(BDTempoError("SDK is not initialized"))
            return
        }
        tempoNotificationId = notificationId
        tempoNotification = notification
        // From here on hasTempoService is true, before the service or the tracker has started.
        tempoDestinationId = destinationId
        ContextCompat.startForegroundService(
            context,
            Intent(context, TempoTrackingService::class.java).putExtra("Notification", notification)
        )
        // The cached remote config supplies the update interval and the timeout; without one,
        // RemoteConfig's defaults are used.
        val tempo = (RemoteConfigCache.loadCached(context) ?: RemoteConfig()).tempo
        tempoTracker = TempoTracker(
            TempoLocationTracker(context),
            UUID.fromString(getInstallId()),
            apiKey,
            ContextDataProvider(context),
            ApiServiceFactory.createNotificationService(notificationUrl),
            logger,
            tempoErrorRelay,
            tempo.tempoUpdateInterval.toLong(),
            tempo.tempoTimeoutPeriod.toLong()
        ).also { it.start(destinationId, listener) }
    }

    /** Stops Tempo for [reason]; answers an error when Tempo is not running. */
    fun stopTempo(reason: TriggerEvent.TempoStopEvent.StopReason): BDError? {
        val tracker = tempoTracker
        // Counts as running only when both a tracker and a destination id are present.
        if (tracker == null || !hasTempoService()) return BDTempoError("Tempo is not running")
        // Stopping runs in the background, so a null result means only that the stop was started.
        launch { tracker.stopTracking(reason) }
        return null
    }

    fun hasTempoService(): Boolean = tempoDestinationId != null

    fun getTempoNotificationId(): Int = tempoNotificationId

    /** Hands the backend's Tempo update to the app's TempoTrackingReceiver. */
    fun sendTempoTracking(update: TempoTrackingUpdate) {
        context.sendBroadcast(Intent(TempoTrackingReceiver.ACTION_TEMPO)
            .setPackage(context.packageName)
            .putExtra(TempoTrackingReceiver.EXTRA_TEMPO_TRACKING, update))
    }

    /**
     * Stops geo-triggering and Tempo, posts GeoTriggerStop and SdkReset, then clears every store
     * and the scheduled work; the receiver is answered once the stores are cleared.
     */
    fun reset(receiver: ResetResultReceiver) {
        // The stop event is posted before the session is stopped. cleanUpGeoTriggering then finds
        // the flag false and posts nothing more.
        val geoTriggerStop = if (isGeoTriggeringEnqueued) {
            flags.edit().putBoolean(KEY_GEO_TRIGGERING, false).apply()
            postLifecycle { TriggerEvent.GeoTriggerStopEvent(it) }
        } else null
        // The service is told to stop when tracking is active or a session had been flagged.
        if (TrackingSession.active || geoTriggerStop != null) {
            context.startService(Intent(context, BlueDotPointService::class.java).setAction("STOP"))
        }
        // A running tracker is stopped with the logout reason.
        if (hasTempoService()) stopTempo(TriggerEvent.TempoStopEvent.StopReason.SDK_LOGOUT)
        // Posted while the key, the URL and the install ref are still stored.
        val sdkReset = postLifecycle { TriggerEvent.SdkResetEvent(it) }
        // Cleared at once, so isInitialized and startTempo fail from here on, even before the
        // clearing below finishes.
        flags.edit().putBoolean(KEY_INITIALIZED, false).apply()
        ViewStateLoader.detachObserver()
        // A new list is assigned, so lists already handed out by getZones keep their entries.
        zones = ArrayList()

        launch {
            // Waits for both posts, skipping a null stop job, before the work, the caches and the
            // database are cleared.
            geoTriggerStop?.join()
            sdkReset.join()
            val workManager = WorkManager.getInstance(context)
            // Cancels rule downloads, notification retries and the daily config refresh scheduled
            // in initialize.
            RuleDownloadScheduler(workManager, RuleDownloadWorker::class.java).reset()
            NotificationRetryScheduler(context).cancelRetry()
            workManager.cancelUniqueWork(GLOBAL_CONFIG_WORK)
            FenceDetailsCache(context).clearAll()
            DbResetScope().resetDatabase(context, object : ResetResultReceiver {
                override fun onResetFinished(error: BDError?) {
                    // Receivers are unregistered only when the database reset succeeds; the
                    // caller's receiver is answered either way.
                    if (error == null) detach()
                    receiver.onResetFinished(error)
                }
            })
        }
    }

    companion object {
        /**
         * Keys into the "bdprefs" store; renaming one leaves values already stored under the old
         * name unread.
         */
        private const val KEY_INITIALIZED = "IsBDAuthenticated"
        private const val KEY_GEO_TRIGGERING = "GeoTriggeringEnqueued"
        private const val KEY_INSTALL_REF = "BDInstallRef"
        private const val GLOBAL_CONFIG_WORK = "global_config_refresh"

        @Volatile
        private var instance: ServiceManagerWorker? = null

        /** One instance keeping the first application context; a null context needs one made. */
        @JvmStatic
        fun getInstance(context: Context?): ServiceManagerWorker = instance ?: synchronized(this) {
            // Only the first call's context is used. Once an instance exists a null context is
            // accepted, and before that checkNotNull throws IllegalStateException.
            instance ?: ServiceManagerWorker(
                checkNotNull(context) { "ServiceManagerWorker needs a context" }.applicationContext
            ).also { instance = it }
        }
    }
}
