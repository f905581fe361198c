/*
 * Implements the storage side of EventRepository on top of abstract save, get and delete
 * primitives that a subclass supplies. The public overrides turn domain events into entity rows
 * keyed by a parent id, and turn loaded relationship objects back into domain events. Saving fans
 * out from a parent row. A notification's row id keys its app info, device info, zone info and
 * trigger events. Each trigger event's triggerId then keys its app state, locations and crossed
 * fences. Deletion starts from a loaded WithRelationships object and removes the parent row before
 * its child rows. Only PendingFenceEvent, TriggerEventNotification and LifecycleNotification are
 * stored; other subtypes are skipped or rejected.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.data.dbmodel.AppInfoEntity
import au.com.melmeren.point.data.dbmodel.AppStateEntity
import au.com.melmeren.point.data.dbmodel.CrossedFenceEntity
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredWithRelationships
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity
import au.com.melmeren.point.data.dbmodel.FenceExitedWithRelationships
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity
import au.com.melmeren.point.data.dbmodel.LifecycleEventWithRelationships
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationWithRelationships
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity
import au.com.melmeren.point.data.dbmodel.NotificationWithRelationships
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity
import au.com.melmeren.point.data.dbmodel.PendingFenceWithRelationships
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.net.engine.event.CrossedFence
import au.com.melmeren.point.net.engine.event.EventNotification
import au.com.melmeren.point.net.engine.event.LifecycleNotification
import au.com.melmeren.point.net.engine.event.NotificationType
import au.com.melmeren.point.net.engine.event.TriggerEvent
import au.com.melmeren.point.net.engine.event.TriggerEventNotification
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit
import java.util.UUID

/**
 * Subclasses provide the abstract primitives. The concrete methods call them one after another,
 * and nothing in this class groups those calls, so a failure part way through leaves the rows
 * already written or deleted in place.
 */
internal abstract class EventStore : EventRepository {
    abstract suspend fun savePendingFence(fenceRecord: PendingFenceEntity)

    abstract suspend fun saveZoneInfo(zoneInfo: ZoneInfoEntity)

    /**
     * The returned Long is not used by saveTriggerEvent, which reads triggerId from the entity
     * after this call instead.
     */
    abstract suspend fun saveFenceEntered(fenceEntered: FenceEnteredEntity): Long

    /**
     * As with saveFenceEntered, saveTriggerEvent ignores the returned Long and keys child rows by
     * the entity's triggerId.
     */
    abstract suspend fun saveFenceExited(fenceExited: FenceExitedEntity): Long

    abstract suspend fun saveCrossedFence(crossedFence: CrossedFenceEntity)

    abstract suspend fun saveLifecycleEvent(event: LifecycleEventEntity)

    abstract suspend fun saveLocation(location: LocationDetailsEntity)

    /** @return the row id of the stored notification. */
    abstract suspend fun saveTriggerNotification(notification: NotificationEventEntity): Long

    /** @return the row id of the stored notification. */
    abstract suspend fun saveLifecycleNotification(notification: LifecycleNotificationEventEntity): Long

    abstract suspend fun saveAppInfo(appInfo: AppInfoEntity)

    abstract suspend fun saveDeviceInfo(deviceInfo: DeviceInfoEntity)

    /**
     * @param fenceEntries List<FenceEnteredEntity>
     */
    abstract suspend fun deleteFenceEnteredRecords(fenceEntries: List<FenceEnteredEntity>)

    /**
     * @param fenceEntries List<FenceExitedEntity>
     */
    abstract suspend fun deleteFenceExitedRecords(fenceEntries: List<FenceExitedEntity>)

    /**
     * @param crossedFences List<CrossedFenceEntity>
     */
    abstract suspend fun deleteCrossedFenceRecords(crossedFences: List<CrossedFenceEntity>)

    /**
     * @param locations List<LocationDetailsEntity>
     */
    abstract suspend fun deleteLocationRecords(locations: List<LocationDetailsEntity>)

    /**
     * @param appStates List<AppStateEntity>
     */
    abstract suspend fun deleteAppStates(appStates: List<AppStateEntity>)

    /**
     * Returns list of all pending fence records
     * @return List<PendingFenceWithRelationships>
     */
    abstract suspend fun getAllPendingFences(): List<PendingFenceWithRelationships>

    /**
     * Returns list of trigger notification records
     * @return List<NotificationWithRelationships>
     */

    abstract suspend fun getAllTriggerNotifications(): List<NotificationWithRelationships>


    /**
     * Returns list of lifecycle notification records
     * @return List<LifecycleNotificationWithRelationships>
     */

    abstract suspend fun getAllLifecycleNotifications(): List<LifecycleNotificationWithRelationships>

    /**
     * @param notification NotificationEventEntity
     */
    abstract suspend fun deleteTriggerNotification(notification: NotificationEventEntity)

    /**
     * @param notification LifecycleNotificationEventEntity
     */
    abstract suspend fun deleteLifecycleNotification(notification: LifecycleNotificationEventEntity)

    abstract suspend fun deleteAppInfo(appInfo: AppInfoEntity)

    abstract suspend fun deleteDeviceInfo(deviceInfo: DeviceInfoEntity)

    abstract suspend fun deleteZoneInfo(zoneInfo: ZoneInfoEntity)

    abstract suspend fun deletePendingFence(fenceRecord: PendingFenceEntity)

    abstract suspend fun deleteLifecycleEvent(event: LifecycleEventEntity)

    abstract suspend fun deleteAppState(appState: AppStateEntity)

    /**
     * Updates trigger notification record
     * @param notification NotificationEventEntity
     */
    abstract suspend fun updateTriggerNotification(notification: NotificationEventEntity)

    /**
     * Updates lifecycle notification record
     * @param notification LifecycleNotificationEventEntity
     */
    abstract suspend fun updateLifecycleNotification(notification: LifecycleNotificationEventEntity)

    /**
     * Finds the trigger notification record
     * @param triggerChainId UUID
     * @param notificationType NotificationType
     */
    abstract suspend fun findTriggerNotification(
        triggerChainId: UUID,
        notificationType: NotificationType
    ): NotificationEventEntity?

    /**
     * Finds the lifecycle notification record
     * @param lifecycleId UUID
     */
    abstract suspend fun findLifecycleNotification(lifecycleId: UUID): LifecycleNotificationEventEntity?

    abstract suspend fun getLifecycleNotificationById(notificationId: Long): LifecycleNotificationWithRelationships?

    abstract suspend fun getFenceEnteredBefore(expiryDate: Instant): List<FenceEnteredWithRelationships>

    /**
     * Unlike the other lookups, this one is not a suspend function; deleteExpiredEvents calls it
     * directly from its coroutine.
     */
    abstract fun getFenceExitedBefore(expiryDate: Instant): List<FenceExitedWithRelationships>

    abstract suspend fun getTriggerNotificationById(notificationId: Long): NotificationWithRelationships?

    abstract suspend fun getTriggerNotificationByChain(
        triggerChainId: UUID,
        notificationType: NotificationType
    ): NotificationWithRelationships?

    abstract suspend fun getPendingFenceById(eventId: Long): PendingFenceWithRelationships?

    abstract suspend fun getLifecycleNotificationByLifecycleId(lifecycleId: UUID): LifecycleNotificationWithRelationships?

    abstract fun saveAppState(appState: AppStateEntity)

    /**
     * Takes the trigger chain id as a String; deletePendingEvent passes the UUID's toString()
     * form.
     */
    abstract suspend fun getPendingFenceByTriggerChain(triggerChainId: String): PendingFenceWithRelationships?

    abstract suspend fun getLifecycleEventsBefore(expiryDate: Instant): List<LifecycleEventWithRelationships>

    /**
     * Looks up the persisted record of a pending fence event by its trigger chain id
     * and passes it to [deleteStoredPendingFence].
     *
     * @param event Pending event details.
     */
    override suspend fun deletePendingEvent(event: PendingEvent) {
        // Only pending fence events have stored rows; any other PendingEvent subtype returns
        // without touching storage.
        if (event !is PendingEvent.PendingFenceEvent) return

        val pendingFenceRecord = event.triggerChainId.toString().let {
            getPendingFenceByTriggerChain(it) }
        // When no record has this trigger chain id, nothing is deleted.
        pendingFenceRecord?.let { deleteStoredPendingFence(it) }
    }

    /**
     * Persists a pending fence event together with its zone info and fence entry events.
     *
     * @param event the pending event to persist.
     */
    override suspend fun insertPendingEvent(event: PendingEvent) {
        if (event !is PendingEvent.PendingFenceEvent) return

        val pendingFenceEntity = PendingFenceEntity(event)
        // The pending fence entity's eventId becomes the parent key for the zone info and, below,
        // for every fence entry event, linking those rows to this pending fence.
        val zoneInfo = ZoneInfoEntity(pendingFenceEntity.eventId, event.zoneInfo)

        // The pending fence row is written first, then its zone info, then the entry events with
        // their children.
        savePendingFence(pendingFenceEntity)

        saveZoneInfo(zoneInfo)

        // Each entry event is stored through the same saveTriggerEvent path as notification
        // events, with eventId in the notificationId position. An event type that saveTriggerEvent
        // does not handle throws, and entries saved earlier in the loop remain.
        event.fenceEntryEvents.forEach { saveTriggerEvent(pendingFenceEntity.eventId, it) }
    }

    /**
     * Persists a notification with its app, device and zone info and its trigger events.
     *
     * @param eventNotification the notification to save.
     */
    override suspend fun insertNotification(eventNotification: EventNotification) {
        // The when yields the Long row id from whichever save ran, and also hands it to the child
        // saves. For example, if saveTriggerNotification returns 42, then app info, device info,
        // zone info and every trigger event are saved under 42. Any other notification type throws
        // before anything is written.
        when (eventNotification) {
            is TriggerEventNotification -> saveTriggerNotification(NotificationEventEntity(eventNotification))
            is LifecycleNotification -> saveLifecycleNotification(LifecycleNotificationEventEntity(eventNotification))
            else -> throw IllegalArgumentException("${eventNotification.notificationType} cannot be persisted.")
        }.also { notificationId ->
            saveAppInfo(AppInfoEntity(notificationId, eventNotification.appInfo))
            saveDeviceInfo(DeviceInfoEntity(notificationId, eventNotification.deviceInfo))
            (eventNotification as? TriggerEventNotification)?.let {
                // Only trigger notifications carry zone info; lifecycle notifications skip this
                // save.
                saveZoneInfo(ZoneInfoEntity(notificationId, it.zoneInfo))
            }
            // Trigger events are saved last. Each one adds its own rows keyed by its triggerId, as
            // in saveTriggerEvent.
            eventNotification.triggerEvents.forEach { saveTriggerEvent(notificationId, it) }
        }
    }

    /**
     * Replaces the persisted record of a notification, keeping its row id.
     *
     * @param notification the notification whose record is replaced.
     */
    override suspend fun updateNotification(notification: EventNotification) {
        // Only the notification row itself is replaced. App info, device info, zone info and
        // trigger events stored by insertNotification are left as they were. Types other than
        // trigger and lifecycle notifications are ignored.
        when (notification) {
            is TriggerEventNotification ->
                findTriggerNotification(notification.triggerChainId, notification.notificationType)?.let {
                    // A fresh entity is built from the notification and given the stored record's
                    // notificationId, so the update lands on the existing row. When no record matches,
                    // nothing is written.
                    val eventEntity = NotificationEventEntity(notification).apply {
                        notificationId = it.notificationId
                    }
                    updateTriggerNotification(eventEntity)
                }
            is LifecycleNotification ->
                findLifecycleNotification(notification.notificationId)?.let {
                    // The lifecycle notification is matched by its notificationId, which serves as
                    // the lifecycle id. As in the trigger branch, the stored row id is copied onto
                    // a fresh entity so the update hits the existing row.
                    val eventEntity = LifecycleNotificationEventEntity(notification).apply {
                        notificationId = it.notificationId
                    }
                    updateLifecycleNotification(eventEntity)
                }
            else -> Unit
        }
    }

    /**
     * Looks up the persisted records of a notification and passes them on.
     *
     * @param notification the notification to look up.
     */
    override suspend fun deleteNotification(notification: EventNotification) {
        // Trigger notifications are found by chain id and type, and lifecycle notifications by
        // their notificationId used as the lifecycle id. A missing record or any other type
        // deletes nothing.
        when (notification) {
            is TriggerEventNotification ->
                getTriggerNotificationByChain(
                    notification.triggerChainId,
                    notification.notificationType
                )?.let { deleteStoredTriggerNotification(it) }
            is LifecycleNotification ->
                getLifecycleNotificationByLifecycleId(notification.notificationId)?.let { deleteStoredLifecycleNotification(it) }

            else -> Unit
        }
    }

    /**
     * Handles the records of notifications whose events are older than seven days.
     */
    override suspend fun deleteExpiredEvents() {
        // The cutoff is now minus seven days, so a call at noon on the 10th picks entries recorded
        // before noon on the 3rd. Instant.now() is read separately for each of the three passes.
        // distinct() means a notification with several old entries is handled once.
        getFenceEnteredBefore(Instant.now().minus(7, ChronoUnit.DAYS))
            .map { it.fenceEnteredEntity.correspondingNotificationId }.distinct()
            .forEach { notificationId ->
                getTriggerNotificationById(notificationId)?.let { deleteStoredTriggerNotification(it) }
                // The same notificationId is also looked up as a pending fence record, and any
                // match goes through deleteStoredPendingFence. A null result is skipped.
                getPendingFenceById(notificationId)?.let { deleteStoredPendingFence(it) }
            }

        // Exit events lead only to trigger notifications, not pending fences. A null lookup is
        // skipped.
        getFenceExitedBefore(Instant.now().minus(7, ChronoUnit.DAYS)).map { it.fenceExitedEntity.correspondingNotificationId
        }.distinct()
            .forEach { notificationId ->
                getTriggerNotificationById(notificationId)?.let { deleteStoredTriggerNotification(it)
                }
            }

        // Old lifecycle events lead to their lifecycle notifications, which are deleted with all
        // their child rows.
        getLifecycleEventsBefore(Instant.now().minus(7, ChronoUnit.DAYS)).map { it.eventEntity.correspondingNotificationId
        }.distinct()
            .forEach { notificationId ->
                getLifecycleNotificationById(notificationId)?.let { deleteStoredLifecycleNotification(it) }
            }
    }

    /**
     * Returns all persisted pending fence events.
     * @return a list of events enclosed in [PendingEvent.PendingFenceEvent]
     */
    override suspend fun getPendingEvents(): List<PendingEvent> {
        // The destructuring relies on PendingFenceWithRelationships giving the pending fence
        // entity, zone info and entry events in that order. Both the outer list and each entry
        // list are collected into mutable lists.
        return getAllPendingFences().map { (pendingFenceEntity, zoneInfo, fenceEntryEvents) ->
            PendingEvent.PendingFenceEvent(
                zoneInfo.toNotificationZoneInfo(),
                pendingFenceEntity.triggerChainId,
                pendingFenceEntity.spatialObject,
                fenceEntryEvents.map { event -> event.toFenceEnteredEvent() }.toCollection(
                    mutableListOf()
                )
            )
        }.toCollection(mutableListOf())
    }

    /**
     * Returns the persisted lifecycle notifications.
     * @return a list of events enclosed in [LifecycleNotification]
     */
    override suspend fun getLifecycleNotifications(): List<LifecycleNotification> {
        // Each stored record is converted by its own toLifecycleNotification; an empty store gives
        // an empty list.
        return getAllLifecycleNotifications().map { it.toLifecycleNotification() }
    }

    /**
     * Returns the persisted trigger event notifications.
     * @return a list of events enclosed in [TriggerEventNotification]
     */
    override suspend fun getTriggerNotifications(): List<TriggerEventNotification> {
        // Each stored record is converted by toTriggerEventNotification.
        return getAllTriggerNotifications().map { it.toTriggerEventNotification() }
    }

    /**
     * A lifecycle notification has a single lifecycle event, so this removes five rows: the
     * notification, its app info, device info, lifecycle event and that event's app state.
     */
    private suspend fun deleteStoredLifecycleNotification(
        eventNotification: LifecycleNotificationWithRelationships
    ) {
        deleteLifecycleNotification(eventNotification.notificationEventEntity)
        deleteAppInfo(eventNotification.appInfo)
        deleteDeviceInfo(eventNotification.deviceInfo)
        deleteLifecycleEvent(eventNotification.lifecycleEvent.eventEntity)
        deleteAppState(eventNotification.lifecycleEvent.appStateEntity)
    }

    /**
     * All child lists are built from the loaded object before any delete runs, so the deletes do
     * not depend on rows that are removed along the way.
     */
    private suspend fun deleteStoredTriggerNotification(eventNotification: NotificationWithRelationships) {

        val fenceEntriesList = eventNotification.fenceEnteredEvents.map { it.fenceEnteredEntity }
        val fenceExitsList = eventNotification.fenceExitedEvents.map { it.fenceExitedEntity }
        // App states come from both entries and exits. For example, two entries and one exit give
        // three app states.
        val appStateList =
            eventNotification.fenceEnteredEvents.map { it.appStateEntity }
                .plus(eventNotification.fenceExitedEvents.map { it.appStateEntity })
        val locationList = eventNotification.fenceEnteredEvents.flatMap { it.locations }
            .plus(eventNotification.fenceExitedEvents.flatMap { it.locations })
        // Crossed fences are collected only from entries, matching saveTriggerEvent, which saves
        // crossed fences only for FenceEnteredEvent.
        val crossedList = eventNotification.fenceEnteredEvents.flatMap { it.crossedFences }

        // The parent notification row is removed first, then its direct children, then the
        // per-event rows.
        deleteTriggerNotification(eventNotification.notificationEventEntity)
        deleteAppInfo(eventNotification.appInfo)
        deleteDeviceInfo(eventNotification.deviceInfo)
        deleteZoneInfo(eventNotification.zoneInfo)
        deleteFenceEnteredRecords(fenceEntriesList)
        deleteFenceExitedRecords(fenceExitsList)
        deleteAppStates(appStateList)
        deleteLocationRecords(locationList)
        deleteCrossedFenceRecords(crossedList)
    }

    /**
     * Unlike deleteStoredTriggerNotification, app states here are passed one at a time, after the list-based
     * calls.
     */
    private suspend fun deleteStoredPendingFence(pendingFenceRecord: PendingFenceWithRelationships) {
        // Pending fences hold only entry events, so there is no exit list here.
        val fenceEnteredList =
            pendingFenceRecord.fenceEntryEvents.map { it.fenceEnteredEntity }
        val locationList =
            pendingFenceRecord.fenceEntryEvents.map { it.locations }.flatten()
        val crossedList =
            pendingFenceRecord.fenceEntryEvents.map { it.crossedFences }.flatten()
        // The pending fence row and its zone info go first, then the entry rows and their
        // locations and crossed fences.
        deletePendingFence(pendingFenceRecord.pendingFenceEntity)
        deleteZoneInfo(pendingFenceRecord.zoneInfo)

        deleteFenceEnteredRecords(fenceEnteredList)
        deleteLocationRecords(locationList)
        deleteCrossedFenceRecords(crossedList)
        // Each entry's app state is deleted in its own call.
        pendingFenceRecord.fenceEntryEvents.map { it.appStateEntity }.forEach {
            deleteAppState(it)
        }
    }

    /**
     * Saves one trigger event and its children under the given parent id. The when yields the
     * event's triggerId, which then keys an AppStateEntity holding the event's applicationState.
     * Event types without a branch throw IllegalArgumentException before any row for that event is
     * written.
     */
    private suspend fun saveTriggerEvent(notificationId: Long, event: TriggerEvent) {
        when (event) {
            is TriggerEvent.FenceEnteredEvent -> FenceEnteredEntity(notificationId, event).apply {
                saveFenceEntered(this)
                // The entity's triggerId, read after saveFenceEntered, keys every location and
                // crossed fence of this entry.
                saveLocationList(triggerId, event.locations)
                saveCrossedFenceList(triggerId, event.crossedFences)
            }.triggerId
            is TriggerEvent.FenceExitedEvent -> FenceExitedEntity(notificationId, event).apply {
                // Exit events store their locations but, unlike entries, no crossed fences.
                saveFenceExited(this)
                saveLocationList(triggerId, event.locations)
            }.triggerId
            is TriggerEvent.SdkInitEvent,
            is TriggerEvent.SdkResetEvent,
            is TriggerEvent.GeoTriggerStartEvent,
            is TriggerEvent.GeoTriggerStopEvent -> {
                // Lifecycle events store only their own row here; the app state is added by the
                // shared also block.
                LifecycleEventEntity(notificationId, event).apply {
                    saveLifecycleEvent(this)
                }.triggerId
            }
            else -> throw IllegalArgumentException("No persistence required for ${event.eventType} ")
        }.also { triggerId ->
            saveAppState(AppStateEntity(triggerId, event.applicationState))
        }
    }

    /**
     * Writes one row per location, each keyed by triggerId; an empty list writes nothing.
     */
    private suspend fun saveLocationList(
        triggerId: Long,
        locations: List<LocationDetails>
    ) {
        locations.map { LocationDetailsEntity(triggerId, it) }
            .forEach { saveLocation(it) }
    }

    /**
     * Writes one row per crossed fence, keyed by triggerId; an empty list writes nothing.
     */
    private suspend fun saveCrossedFenceList(
        triggerId: Long,
        crossedFences: List<CrossedFence>
    ) {
        crossedFences.map { CrossedFenceEntity(triggerId, it) }
            .forEach { saveCrossedFence(it) }
    }

}
