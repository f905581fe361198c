/*
 * Keeps a spatial index of every rule's fence geometries and turns each location fix into the
 * criteria that the rules' filters read. updateRules rebuilds the index, the per-rule evaluation
 * sets and the zone list under one lock. attachCriterionProviders reads them under that same lock,
 * so a fix never sees a half-built rule set. Rules that newly pass are collected inside the lock
 * and handled after it: onRulePassed checks disabled zones and suppression, stores the crossing
 * time and sends the entry from a background coroutine. A single instance lives in the companion
 * until stop drops it.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.FenceDetailsCache
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.Point
import au.com.melmeren.point.background.BackgroundNotificationManager
import au.com.melmeren.point.model.CrossedFenceDetails
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.net.engine.event.AppInfo
import au.com.melmeren.point.net.engine.event.DeviceInfo
import au.com.melmeren.point.net.engine.event.NotificationType
import au.com.melmeren.point.net.engine.event.NotificationZoneInfo
import au.com.melmeren.point.net.engine.event.TriggerEvent
import au.com.melmeren.point.net.engine.event.TriggerEventNotification
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.point.net.engine.util.FenceInfoConverter
import au.com.melmeren.point.net.engine.util.RuleStore
import au.com.melmeren.process.geo.collection.GeometryCollection
import au.com.melmeren.process.geo.metrics.GeometryMetrics
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.CriterionProvider
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.impl.BaseCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.rule.Rule
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Date
import java.util.IdentityHashMap
import java.util.UUID
import kotlin.math.max

/**
 * Holds the downloaded rules with their fences, gives each rule's filters their criteria for every
 * fix, and sends a fence entry notification for each zone whose rule newly passes.
 */
internal class GeoRuleEngine private constructor(context: Context) {
    /**
     * Only the application context is kept, so the long-lived singleton holds no activity.
     */
    private val context: Context = context.applicationContext
    private val logger: Logger = ContextMessageSink(this.context)
    /**
     * Guards the index, the evaluation sets, the inside-zone set and the last point, so a rule
     * update and a fix can't interleave their changes.
     */
    private val lock = Any()
    /**
     * A SupervisorJob lets the entry sends that follow go on when one of them fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val metrics = GeometryMetrics()
    /**
     * The index uses the same metrics object that measures the nearest distance in
     * attachCriterionProviders.
     */
    private val geometries = GeometryCollection(metrics)

    /** Fence of each geometry in [geometries], and the rules that use it, keyed by identity. */
    private val fenceOfGeometry = IdentityHashMap<Geometry, Fence>()
    /**
     * Maps a geometry to the rules that use it. It picks which hit fence belongs to a passed rule.
     */
    private var rulesOfGeometry = RuleStore()

    /** One evaluation set per rule: its fences, criterion filters and the rule itself. */
    private var evaluationSets: List<RuleEvaluationSet> = emptyList()

    /** Zones whose rule passed on the last fix; an entry is sent only when a zone joins this set. */
    private val zonesInside = HashSet<String>()

    /** The previous fix's point: a line-string fence is hit when the path from it crosses the line. */
    private var lastPoint: Point? = null

    /**
     * Builds a new flat list under the lock, so callers can iterate it while the rules change.
     */
    fun getRules(): List<Rule> = synchronized(lock) { evaluationSets.flatMap { it.rules } }

    /**
     * Zone id to the time (epoch ms) its re-trigger suppression ends, from the stored crossing
     * times.
     */
    fun getZoneExpiries(): Map<String, Long> {
        // Maps zone id to suppression seconds. When several rules share a zone, the last one wins.
        // A rule without a check-in/out action gives 0, so its expiry equals the crossing time.
        val suppression = getRules().associate { rule ->
            RuleFilters.getZoneId(rule) to (RuleFilters.getZoneCheckInOutAction(rule)?.suppressionSeconds ?: 0.0)
        }
        @Suppress("UNCHECKED_CAST")
        val crossed = LocalDataStore.getInstance(context).getMrtZones() as Map<String, Long>
        // Stored crossing times are epoch ms keyed by zone id, as written in onRulePassed. Zones
        // not in the current rules are dropped. Example: a crossing at 1,000,000 ms with 300 s
        // suppression gives an expiry of 1,000,000 + 300,000 = 1,300,000 ms.
        return crossed.filterKeys { it in suppression }
            .mapValues { (zoneId, time) -> time + (suppression.getValue(zoneId) * 1000).toLong() }
    }

    /**
     * Replaces the rules: restores the persisted crossings, indexes the fences and hands the zone
     * list to [ServiceManager].
     */
    fun updateRules(newRules: Set<*>) {
        // Elements that are not Rule are ignored.
        val rules = newRules.filterIsInstance<Rule>()
        // Read before the lock is taken; a null result makes restoreCrossings return at once.
        @Suppress("UNCHECKED_CAST")
        val savedCrossings = FenceDetailsCache(context).loadAll() as Map<String, CrossedFenceDetails>?
        val zones = LinkedHashMap<String, ZoneInfo>()
        val store = LocalDataStore.getInstance(context)
        synchronized(lock) {
            // Everything from the previous rule set is dropped before the new one is built, so a
            // fence that left the rules is no longer hit.
            geometries.clear()
            fenceOfGeometry.clear()
            rulesOfGeometry = RuleStore()
            evaluationSets = rules.map { rule ->
                RuleFilters.initCountableFilters(context, rule.filter)
                // Runs after the countable filters of this rule are set up, so the saved crossings
                // are recorded into filters that are ready for them.
                restoreCrossings(rule.filter, savedCrossings)
                val zoneId = RuleFilters.getZoneId(rule)
                // Rules sharing a zone id share one ZoneInfo, built from the first such rule. The
                // LinkedHashMap keeps the rules' order for the zone list handed out below.
                val zone = zones.getOrPut(zoneId) {
                    ZoneInfo(zoneId, RuleFilters.getZoneName(rule), RuleFilters.getZoneCheckInOutAction(rule)?.checkOut ?: false,
                        rule.destination, customData = RuleFilters.getApplicationNotificationAction(rule)?.customData)
                }
                // The disabled flag is read from the store on every update, so a zone disabled
                // earlier stays disabled across rule updates.
                if (store.isZoneDisabled(zoneId)) zone.disableZone()
                // Each rule gets its own set even when its zone repeats, and the set's id is the
                // zone id.
                RuleEvaluationSet(zoneId).apply {
                    addRule(rule)
                    leafFilters(rule.filter).forEach { filter ->
                        if (filter is CriterionFilter) addFilter(filter)
                        if (filter is FenceFilter) {
                            addSpatialObject(filter.fence)
                            zone.addFence(FenceInfoConverter.toFenceInfo(filter.fence))
                            val geometry = filter.fence.geometry
                            // The map is by identity. A geometry object shared by several fences
                            // or rules enters the index once and gains one rule entry per rule. An
                            // equal but separate object is indexed again.
                            if (fenceOfGeometry.put(geometry, filter.fence) == null) geometries.add(geometry)
                            rulesOfGeometry.addRule(geometry, rule)
                        }
                    }
                }
            }
        }
        // This step, the logging and the zone hand-off run after the lock is released.
        FenceChangeTracker.getInstance(context).resetFenceChangeTimestamp()
        logger.log("GeoRuleEngine: ${rules.size} rules, ${geometries.size()} fences, ${zones.size} zones")
        // The zone list is handed over as a copy.
        ServiceManager.getInstance(context).setZoneInfos(ArrayList(zones.values))
    }

    /**
     * Sets the time, speed, bearing and hit fences of [location] (the fences it lies in and the
     * line strings crossed since the previous fix) on every rule's filters, evaluates the rules and
     * sends the entries.
     *
     * @return metres to the nearest fence (0 inside one), or -1 when there is no fence.
     */
    fun attachCriterionProviders(location: LocationUpdate): Double {
        val point = location.point
        val passed = ArrayList<Pair<Rule, Fence?>>()
        val distance: Double
        synchronized(lock) {
            val hits = LinkedHashSet<Fence>()
            // Containment hits are the fences whose geometry meets the fix itself; a null result
            // means there are none.
            geometries.findIntersecting(point, logger)?.forEach { geometry -> fenceOfGeometry[geometry]?.let { hits.add(it) } }
            // Path hits apply to every fix after the first: the segment from the previous point is
            // tested and only line strings count. A polygon passed through between two fixes, but
            // not holding the new fix, is therefore no hit.
            lastPoint?.let { geometries.findIntersecting(LineString(listOf(it, point)), logger) }
                ?.filterIsInstance<LineString>()?.forEach { geometry -> fenceOfGeometry[geometry]?.let { hits.add(it) } }
            // Updated before evaluation, so the next fix measures its path from this one.
            lastPoint = point
            // Criterion keys are the enum names, and each filter reads the value under its own
            // cached key.
            val criteria = mapOf<String, Any>(
                CriterionKeys.Time.toString() to Date(location.time),
                CriterionKeys.Speed.toString() to location.speed.toDouble(),
                CriterionKeys.Bearing.toString() to location.bearing.toDouble(),
                CriterionKeys.Fences.toString() to hits
            )
            val nowInside = HashSet<String>()
            for (set in evaluationSets) {
                set.filters.forEach { filter ->
                    val key = (filter as CriterionFilter).cachedCriterionProviderKey
                    // A filter whose key is not among these four keeps whatever provider it had.
                    // Each new provider returns the value captured for this fix.
                    criteria[key]?.let { criterion -> filter.setCriterionProvider(key, CriterionProvider { criterion }) }
                }
                // Every set holds exactly one rule, added in updateRules.
                val rule = set.rules.first()
                // An incomplete set or a failing rule leaves its zone out of nowInside.
                if (!set.isComplete || !rule.filter.evaluate(context, location)) continue
                nowInside.add(set.id)
                // An entry is due only on the step from outside to inside. Example: a zone passing
                // on fixes 1, 2 and 4 but not on 3 gets entries on fixes 1 and 4.
                if (set.id !in zonesInside) {
                    // The fence reported is the first hit whose geometry this rule uses. It is
                    // null when the rule passed without such a hit, and onRulePassed then does
                    // nothing.
                    passed.add(rule to hits.firstOrNull { rulesOfGeometry.getRules(it.geometry).contains(rule) })
                }
            }
            // The inside set is replaced rather than merged, so a zone that fails once must enter
            // again.
            zonesInside.clear()
            zonesInside.addAll(nowInside)
            // Gives the distance to the nearest indexed geometry, clamped at 0 so a negative value
            // reads as inside. It is -1 when the index is empty.
            distance = geometries.nearest(point)?.let { max(0.0, metrics.distance(it, point)) } ?: -1.0
        }
        // These run after the lock is released. Each one reads the rules again through
        // getZoneExpiries, which takes the lock on its own.
        passed.forEach { (rule, fence) -> onRulePassed(rule, fence, location) }
        return distance
    }

    /** Feeds the location client's last fix to the session, so that new rules see it. */
    fun requestLastLocation() {
        try {
            // The listener runs only on success, and the location is null when no fix is known.
            // Without location permission the call throws SecurityException, which is caught
            // below.
            LocationServices.getFusedLocationProviderClient(context).lastLocation.addOnSuccessListener { location ->
                if (location != null) RuleUpdateRepository.getInstance(context).onLocationChanged(location)
            }
        } catch (e: SecurityException) {
            logger.log("GeoRuleEngine: last location not permitted ${e.message}")
        }
    }

    fun stop(onStopped: () -> Unit) {
        synchronized(lock) {
            geometries.clear()
            fenceOfGeometry.clear()
            evaluationSets = emptyList()
            zonesInside.clear()
        }
        FenceChangeTracker.getInstance(context).clearInstance()
        // Dropping both instances makes the next getInstance build a fresh engine with empty
        // state.
        FenceCheckoutEngine.instance = null
        instance = null
        // Called on the caller's thread once the instances are dropped.
        onStopped()
    }

    /**
     * Skips zones the app disabled and zones within their re-trigger suppression time; otherwise
     * records the crossing time and sends the entry, kept as a pending check-out in a check-out zone.
     */
    private fun onRulePassed(rule: Rule, fence: Fence?, location: LocationUpdate) {
        val zoneId = RuleFilters.getZoneId(rule)
        val store = LocalDataStore.getInstance(context)
        // With no fence or a disabled zone, no entry is sent and no crossing time is stored.
        if (fence == null || store.isZoneDisabled(zoneId)) return
        val now = System.currentTimeMillis()
        // The expiry is the last stored crossing plus the zone's suppression; with no stored
        // crossing there is no suppression.
        val expiry = getZoneExpiries()[zoneId]
        if (expiry != null && now < expiry) {
            logger.log("GeoRuleEngine: zone $zoneId suppressed until ${Date(expiry)}")
            return
        }
        try {
            // Stored before sending, so a later pass within the suppression window is skipped. A
            // failed save is only logged, and the entry still goes out.
            store.saveMrtZone(zoneId, now)
        } catch (e: EngineException) {
            logger.log("GeoRuleEngine: ${e.message}")
        }
        // Read before the coroutine starts, so they reflect this fix and not filter state changed
        // by a later one.
        val crossedFences = RuleFilters.getCrossedFences(rule.filter, location, location.time)
        // Zone ids, like fence ids below, must be UUID strings, or UUID.fromString throws.
        val zoneInfo = NotificationZoneInfo(UUID.fromString(zoneId), RuleFilters.getZoneName(rule),
            RuleFilters.getApplicationNotificationAction(rule)?.customData ?: emptyMap())
        scope.launch {
            val event = TriggerEvent.FenceEnteredEvent(UUID.fromString(fence.id), fence.name,
                listOf(LocationDetails(location)), crossedFences, AppState.loadState(context))
            // Each entry starts a new trigger chain with a random id. The pending check-out keeps
            // that id, so its exit belongs to the same chain.
            val notification = triggerNotification(context, NotificationType.ENTRY, event, UUID.randomUUID(), zoneInfo)
            logger.log("GeoRuleEngine: entered zone ${zoneInfo.name} at fence ${fence.name}")
            // Only zones whose check-in/out action asks for check-out keep the entry as pending,
            // and this happens before the entry is sent.
            if (RuleFilters.getZoneCheckInOutAction(rule)?.checkOut == true) {
                FenceCheckoutEngine.getInstance(context).addPendingEvent(
                    PendingEvent.PendingFenceEvent(zoneInfo, notification.triggerChainId, fence, listOf(event)))
            }
            BackgroundNotificationManager(context).sendNotification(notification)
        }
    }

    /** Puts back the persisted crossings of each crossed filter's fences. */
    private fun restoreCrossings(filter: Filter, saved: Map<String, CrossedFenceDetails>?) {
        if (saved == null) return
        val countable = HashSet<Filter>()
        RuleFilters.addCountableFilters(filter, countable)
        // Each child's saved details are looked up under the crossed filter's key for that child.
        // Children with nothing saved are skipped.
        countable.filterIsInstance<BaseCrossedFilter>().forEach { crossed ->
            crossed.filters.forEach { child ->
                saved[crossed.filterKey(child)]?.let { crossed.recordCrossingAt(context, null, child, it.location, it.crossTime) }
            }
        }
    }

    /** Every filter of the tree, walking into composites and into the fences of crossed filters. */
    private fun leafFilters(filter: Filter): List<Filter> = when (filter) {
        is CompositeFilter -> filter.filters.flatMap { leafFilters(it) }
        is BaseCrossedFilter -> listOf(filter) + filter.filters.flatMap { leafFilters(it) }
        else -> listOf(filter)
    }

    companion object {
        @Volatile
        private var instance: GeoRuleEngine? = null

        @JvmStatic
        fun getInstance(context: Context): GeoRuleEngine = instance ?: synchronized(this) {
            instance ?: GeoRuleEngine(context).also { instance = it }
        }
    }
}

/** An entry or exit notification of [event] for the zone, from this install and project. */
internal fun triggerNotification(context: Context, type: NotificationType, event: TriggerEvent,
                                triggerChainId: UUID, zoneInfo: NotificationZoneInfo) =
    TriggerEventNotification(type, AppInfo.generate(context), listOf(event),
        UUID.fromString(ServiceManager.getInstance(context).installRef),
        UUID.fromString(SdkPreferences.getInstance(context).apiKey), DeviceInfo(),
        triggerChainId = triggerChainId, zoneInfo = zoneInfo, retryCount = 0)
