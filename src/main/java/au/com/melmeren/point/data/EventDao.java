package au.com.melmeren.point.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.data.dbmodel.AppInfoEntity;
import au.com.melmeren.point.data.dbmodel.AppStateEntity;
import au.com.melmeren.point.data.dbmodel.CrossedFenceEntity;
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredWithRelationships;
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity;
import au.com.melmeren.point.data.dbmodel.FenceExitedWithRelationships;
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleEventWithRelationships;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationWithRelationships;
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.NotificationWithRelationships;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceWithRelationships;
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity;
import au.com.melmeren.point.model.LocationDetails;
import au.com.melmeren.point.model.PendingEvent;
import au.com.melmeren.point.net.engine.PermissionStatus;
import au.com.melmeren.point.net.engine.AppRunState;
import au.com.melmeren.point.net.engine.LocationPermission;
import au.com.melmeren.point.net.engine.event.EventNotification;
import au.com.melmeren.point.net.engine.event.NotificationType;
import au.com.melmeren.point.net.engine.event.TriggerEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.threeten.bp.Instant;

public final class EventDao extends EventStore {
    /**
     * These converter instances are shared by every adapter and reader in this class. Each
     * converter pairs a to-column method (fromUuid, fromInstant and so on) with a from-column
     * method (toUuid, toInstant and so on). The two directions must agree, or a row that was saved
     * will not read back as the same value.
     */
    private final UuidConverter uuidConverter = new UuidConverter();
    private final NotificationTypeConverter notificationTypeConverter = new NotificationTypeConverter();
    private final TimeConverter instantConverter = new TimeConverter();
    private final TriggerEventTypeConverter triggerTypeConverter = new TriggerEventTypeConverter();
    private final SpatialObjectConverter spatialObjectConverter = new SpatialObjectConverter();
    private final MetaDataConverter metadataConverter = new MetaDataConverter();
    private final LocationPermissionConverter permissionConverter = new LocationPermissionConverter();
    private final ViewStateConverter viewStateConverter = new ViewStateConverter();
    /**
     * Every adapter, query, cursor and transaction in this class runs against this one Room
     * database, which is passed to the constructor.
     */
    private final RoomDatabase database;
    /**
     * There is one insertion adapter per table. Each adapter compiles its INSERT statement once
     * and binds one entity each time it runs.
     */
    private final EntityInsertionAdapter<NotificationEventEntity> notificationEventInsertionAdapter;
    private final EntityInsertionAdapter<LifecycleNotificationEventEntity> lifecycleNotificationInsertionAdapter;
    private final EntityInsertionAdapter<FenceEnteredEntity> eventFenceEnteredInsertionAdapter;
    private final EntityInsertionAdapter<LifecycleEventEntity> eventLifecycleInsertionAdapter;
    private final EntityInsertionAdapter<LocationDetailsEntity> locationInsertionAdapter;
    private final EntityInsertionAdapter<CrossedFenceEntity> crossedFenceInsertionAdapter;
    private final EntityInsertionAdapter<FenceExitedEntity> eventFenceExitedInsertionAdapter;
    private final EntityInsertionAdapter<PendingFenceEntity> pendingFenceInsertionAdapter;
    private final EntityInsertionAdapter<AppInfoEntity> appInfoInsertionAdapter;
    private final EntityInsertionAdapter<AppStateEntity> appStateInsertionAdapter;
    private final EntityInsertionAdapter<DeviceInfoEntity> deviceInfoInsertionAdapter;
    private final EntityInsertionAdapter<ZoneInfoEntity> zoneInfoInsertionAdapter;
    /**
     * Deletion adapters match on the table's key column alone, so every other field of the entity
     * passed in plays no part in choosing the row to delete.
     */
    private final EntityDeletionOrUpdateAdapter<PendingFenceEntity> pendingFenceDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity> lifecycleNotificationDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<NotificationEventEntity> notificationEventDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<ZoneInfoEntity> zoneInfoDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<AppInfoEntity> appInfoDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<DeviceInfoEntity> deviceInfoDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<FenceEnteredEntity> eventFenceEnteredDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<FenceExitedEntity> eventFenceExitedDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<LifecycleEventEntity> eventLifecycleDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<LocationDetailsEntity> locationDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<CrossedFenceEntity> crossedFenceDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<AppStateEntity> appStateDeletionAdapter;
    /**
     * The two update adapters rewrite every column of the row whose notificationId equals the
     * entity's own id. No other tables have update adapters.
     */
    private final EntityDeletionOrUpdateAdapter<NotificationEventEntity> notificationEventUpdateAdapter;
    private final EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity> lifecycleNotificationUpdateAdapter;

    /**
     * Builds every adapter up front. In each anonymous adapter, bind fills the statement
     * parameters in exactly the column order of its createQuery. Adding, removing or moving a
     * column therefore means changing both methods together, or values land in the wrong columns
     * with no error.
     */
    public EventDao(RoomDatabase database) {
        this.database = database;
        // Binds seven parameters: the converted ids and type, the retry count, the submission
        // time, and then the auto-id, which goes last so that it lines up with nullif(?, 0) in the
        // query.
        notificationEventInsertionAdapter = new EntityInsertionAdapter<NotificationEventEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, NotificationEventEntity entity) {
                // Android's SQLite statements reject a null in bindString. For that reason every
                // converter result is tested first, and a null is bound through bindNull as SQL
                // NULL.
                String triggerChainId = EventDao.this.uuidConverter.fromUuid(entity.getTriggerChainId());
                if (triggerChainId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, triggerChainId);
                }
                String notificationType = EventDao.this.notificationTypeConverter.fromNotificationType(entity.getNotificationType());
                if (notificationType == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, notificationType);
                }
                String installRef = EventDao.this.uuidConverter.fromUuid(entity.getInstallRef());
                if (installRef == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, installRef);
                }
                String projectId = EventDao.this.uuidConverter.fromUuid(entity.getProjectId());
                if (projectId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, projectId);
                }
                // retryCount is a primitive, so it has no null case and is bound directly as a
                // long.
                statement.bindLong(5, entity.getRetryCount());
                Long submissionTime = EventDao.this.instantConverter.fromInstant(entity.getSubmissionTime());
                if (submissionTime == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, submissionTime);
                }
                // notificationId pairs with nullif(?, 0) in the query. An unsaved entity whose id
                // is still 0 binds NULL, and SQLite then assigns a fresh rowid, for example 17. An
                // entity that already carries 17 is inserted with 17 as its id.
                statement.bindLong(7, entity.getNotificationId());
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict fail the statement and throw. The exception
                // leaves call() before setTransactionSuccessful runs, so the enclosing transaction
                // rolls back.
                return "INSERT OR ABORT INTO `notification_event_entity` (`triggerChainId`,`notificationType`,`installRef`,`projectId`,`retryCount`,`submissionTime`,`notificationId`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
            }
        };
        // Uses the same layout as the notification insert, without triggerChainId. The lifecycleId
        // goes in position 6 and the auto-id is again last, under nullif.
        lifecycleNotificationInsertionAdapter = new EntityInsertionAdapter<LifecycleNotificationEventEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LifecycleNotificationEventEntity entity) {
                String notificationType = EventDao.this.notificationTypeConverter.fromNotificationType(entity.getNotificationType());
                if (notificationType == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, notificationType);
                }
                String installRef = EventDao.this.uuidConverter.fromUuid(entity.getInstallRef());
                if (installRef == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, installRef);
                }
                String projectId = EventDao.this.uuidConverter.fromUuid(entity.getProjectId());
                if (projectId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, projectId);
                }
                statement.bindLong(4, entity.getRetryCount());
                Long submissionTime = EventDao.this.instantConverter.fromInstant(entity.getSubmissionTime());
                if (submissionTime == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, submissionTime);
                }
                String lifecycleId = EventDao.this.uuidConverter.fromUuid(entity.getLifecycleId());
                if (lifecycleId == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, lifecycleId);
                }
                // As with notifications, an id of 0 becomes a generated rowid, and that rowid is
                // what saveLifecycleNotification returns.
                statement.bindLong(7, entity.getNotificationId());
            }

            @Override
            public String createQuery() {
                // The seven-column list must stay in step with the seven binds above it and with
                // the column order that the lifecycle readers expect by name.
                return "INSERT OR ABORT INTO `lifecycle_notification_event_entity` (`notificationType`,`installRef`,`projectId`,`retryCount`,`submissionTime`,`lifecycleId`,`notificationId`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
            }
        };
        // Fence-entered rows carry the parent notification id first. No nullif wraps triggerId
        // here, so the value bound in position 6 is stored exactly as given, 0 included.
        eventFenceEnteredInsertionAdapter = new EntityInsertionAdapter<FenceEnteredEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, FenceEnteredEntity entity) {
                statement.bindLong(1, entity.getCorrespondingNotificationId());
                String fenceId = EventDao.this.uuidConverter.fromUuid(entity.getFenceId());
                if (fenceId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, fenceId);
                }
                // Plain String fields are tested for null directly. Only values that need
                // conversion, such as UUIDs and instants, go through a converter first.
                if (entity.getFenceName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getFenceName());
                }
                Long eventTime = EventDao.this.instantConverter.fromInstant(entity.getEventTime());
                if (eventTime == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, eventTime);
                }
                if (entity.getLocalEventTime() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getLocalEventTime());
                }
                // triggerId is the value that location, crossed-fence and app-state rows later
                // point at through correspondingTriggerId. The caller must set it before saving.
                statement.bindLong(6, entity.getTriggerId());
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `event_fence_entered` (`correspondingNotificationId`,`fenceId`,`fenceName`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?,?)";
            }
        };
        // The event type is written as text by the trigger-type converter. As with entered fences,
        // triggerId is stored exactly as bound, with no nullif.
        eventLifecycleInsertionAdapter = new EntityInsertionAdapter<LifecycleEventEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LifecycleEventEntity entity) {
                String eventType = EventDao.this.triggerTypeConverter.fromTriggerType(entity.getEventType());
                if (eventType == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, eventType);
                }
                statement.bindLong(2, entity.getCorrespondingNotificationId());
                Long eventTime = EventDao.this.instantConverter.fromInstant(entity.getEventTime());
                if (eventTime == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, eventTime);
                }
                if (entity.getLocalEventTime() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getLocalEventTime());
                }
                // The same triggerId keys this event's app state when loadEventLifecycles reads
                // the row back.
                statement.bindLong(5, entity.getTriggerId());
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `event_lifecycle` (`eventType`,`correspondingNotificationId`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?)";
            }
        };
        // Ten parameters are bound: the owning triggerId, the required coordinates and horizontal
        // accuracy as doubles, the nullable time and extras, and finally locationId under
        // nullif(?, 0).
        locationInsertionAdapter = new EntityInsertionAdapter<LocationDetailsEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LocationDetailsEntity entity) {
                statement.bindLong(1, entity.getCorrespondingTriggerId());
                statement.bindDouble(2, entity.getLongitude());
                statement.bindDouble(3, entity.getLatitude());
                // horizontalAccuracy is bound with bindDouble here, and loadLocations reads it
                // back with getFloat. The column therefore holds the widened value of a float
                // field.
                statement.bindDouble(4, entity.getHorizontalAccuracy());
                Long time = EventDao.this.instantConverter.fromInstant(entity.getTime());
                if (time == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, time);
                }
                if (entity.getAltitude() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindDouble(6, entity.getAltitude());
                }
                if (entity.getVerticalAccuracy() == null) {
                    statement.bindNull(7);
                } else {
                    // Nullable float extras are widened with floatValue() for bindDouble and
                    // narrowed back by getFloat when read. A stored 3.5f therefore returns as
                    // 3.5f.
                    statement.bindDouble(7, entity.getVerticalAccuracy().floatValue());
                }
                if (entity.getBearing() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindDouble(8, entity.getBearing().floatValue());
                }
                if (entity.getSpeed() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindDouble(9, entity.getSpeed().floatValue());
                }
                // locationId is bound last to match nullif(?, 0) in the tenth VALUES slot. An
                // unsaved id of 0 becomes a generated rowid.
                statement.bindLong(10, entity.getLocationId());
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `location` (`correspondingTriggerId`,`longitude`,`latitude`,`horizontalAccuracy`,`time`,`altitude`,`verticalAccuracy`,`bearing`,`speed`,`locationId`) VALUES (?,?,?,?,?,?,?,?,?,nullif(?, 0))";
            }
        };
        // Flattens the optional LocationDetails into columns 6 to 13 of the crossed_fence row
        // itself, rather than writing a separate location row.
        crossedFenceInsertionAdapter = new EntityInsertionAdapter<CrossedFenceEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, CrossedFenceEntity entity) {
                statement.bindLong(1, entity.getCorrespondingTriggerId());
                if (entity.getFenceId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getFenceId());
                }
                if (entity.getFenceName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getFenceName());
                }
                Long crossTime = EventDao.this.instantConverter.fromInstant(entity.getCrossTime());
                if (crossTime == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, crossTime);
                }
                // Unlike the other tables, crossedFenceId sits in the middle, in position 5. This
                // is where the query's fifth VALUES slot carries nullif(?, 0).
                statement.bindLong(5, entity.getCrossedFenceId());
                LocationDetails details = entity.getLocation();
                // Positions 6 to 13 mirror LocationDetails field by field, in the same order
                // loadCrossedFences reads them back, from longitude through speed.
                if (details != null) {
                    statement.bindDouble(6, details.getLongitude());
                    statement.bindDouble(7, details.getLatitude());
                    statement.bindDouble(8, details.getHorizontalAccuracy());
                    Long time = EventDao.this.instantConverter.fromInstant(details.getTime());
                    if (time == null) {
                        statement.bindNull(9);
                    } else {
                        statement.bindLong(9, time);
                    }
                    if (details.getAltitude() == null) {
                        statement.bindNull(10);
                    } else {
                        statement.bindDouble(10, details.getAltitude());
                    }
                    if (details.getVerticalAccuracy() == null) {
                        statement.bindNull(11);
                    } else {
                        statement.bindDouble(11, details.getVerticalAccuracy().floatValue());
                    }
                    if (details.getBearing() == null) {
                        statement.bindNull(12);
                    } else {
                        statement.bindDouble(12, details.getBearing().floatValue());
                    }
                    if (details.getSpeed() == null) {
                        statement.bindNull(13);
                    } else {
                        statement.bindDouble(13, details.getSpeed().floatValue());
                    }
                } else {
                    // With no LocationDetails, all eight embedded columns are bound NULL.
                    // loadCrossedFences still constructs a LocationDetails for every row it reads,
                    // whatever these columns hold.
                    statement.bindNull(6);
                    statement.bindNull(7);
                    statement.bindNull(8);
                    statement.bindNull(9);
                    statement.bindNull(10);
                    statement.bindNull(11);
                    statement.bindNull(12);
                    statement.bindNull(13);
                }
            }

            @Override
            public String createQuery() {
                // There are thirteen columns in all: five of the crossed-fence entity's own, then
                // eight of embedded location data.
                return "INSERT OR ABORT INTO `crossed_fence` (`correspondingTriggerId`,`fenceId`,`fenceName`,`crossTime`,`crossedFenceId`,`longitude`,`latitude`,`horizontalAccuracy`,`time`,`altitude`,`verticalAccuracy`,`bearing`,`speed`) VALUES (?,?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?)";
            }
        };
        // Adds distance, distanceRequired and dwellTime between the fence name and the event time.
        // triggerId in position 9 is stored exactly as bound.
        eventFenceExitedInsertionAdapter = new EntityInsertionAdapter<FenceExitedEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, FenceExitedEntity entity) {
                statement.bindLong(1, entity.getCorrespondingNotificationId());
                String fenceId = EventDao.this.uuidConverter.fromUuid(entity.getFenceId());
                if (fenceId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, fenceId);
                }
                if (entity.getFenceName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getFenceName());
                }
                // The distances are primitive doubles and dwellTime is a primitive long, so none
                // of them has a null branch.
                statement.bindDouble(4, entity.getDistance());
                statement.bindDouble(5, entity.getDistanceRequired());
                statement.bindLong(6, entity.getDwellTime());
                Long eventTime = EventDao.this.instantConverter.fromInstant(entity.getEventTime());
                if (eventTime == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, eventTime);
                }
                if (entity.getLocalEventTime() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getLocalEventTime());
                }
                statement.bindLong(9, entity.getTriggerId());
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `event_fence_exited` (`correspondingNotificationId`,`fenceId`,`fenceName`,`distance`,`distanceRequired`,`dwellTime`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?,?,?,?,?)";
            }
        };
        // The pending fence holds only three columns. The spatial object is flattened to one
        // string by its converter.
        pendingFenceInsertionAdapter = new EntityInsertionAdapter<PendingFenceEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, PendingFenceEntity entity) {
                String triggerChainId = EventDao.this.uuidConverter.fromUuid(entity.getTriggerChainId());
                if (triggerChainId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, triggerChainId);
                }
                // The spatial object's text form is whatever its converter writes. toSpatialObject
                // in the readers must be able to parse that form back.
                String spatialObject = EventDao.this.spatialObjectConverter.fromSpatialObject(entity.getSpatialObject());
                if (spatialObject == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, spatialObject);
                }
                // eventId is bound as given, with no nullif. This statement therefore never
                // generates the id, and the readers use the same eventId to find this fence's zone
                // info and entered events.
                statement.bindLong(3, entity.getEventId());
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `pending_fence` (`triggerChainId`,`spatialObject`,`eventId`) VALUES (?,?,?)";
            }
        };
        // Version and SDK fields are plain nullable strings. Only the custom metadata map is
        // serialized, through the metadata converter.
        appInfoInsertionAdapter = new EntityInsertionAdapter<AppInfoEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, AppInfoEntity entity) {
                statement.bindLong(1, entity.getCorrespondingNotificationId());
                if (entity.getCustomerApplicationId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getCustomerApplicationId());
                }
                if (entity.getAppBuildVersion() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getAppBuildVersion());
                }
                // Metadata goes to a single text column. loadAppInfo reverses it with toMetaData,
                // so both must use the same format.
                String metaData = EventDao.this.metadataConverter.fromMetaData(entity.getCustomEventMetaData());
                if (metaData == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, metaData);
                }
                if (entity.getMinSdkVersion() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getMinSdkVersion());
                }
                if (entity.getCompileSdkVersion() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getCompileSdkVersion());
                }
                if (entity.getTargetSdkVersion() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getTargetSdkVersion());
                }
                if (entity.getSdkVersion() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getSdkVersion());
                }
                // appInfoId is last, under nullif(?, 0). An unsaved app info gets a generated
                // rowid.
                statement.bindLong(9, entity.getAppInfoId());
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `app_info` (`correspondingNotificationId`,`customerApplicationId`,`appBuildVersion`,`customEventMetaData`,`minSdkVersion`,`compileSdkVersion`,`targetSdkVersion`,`sdkVersion`,`appInfoId`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
            }
        };
        // The two permission fields take different paths. The location permission goes through its
        // converter, and the notification permission goes through authorizationToString in this
        // class.
        appStateInsertionAdapter = new EntityInsertionAdapter<AppStateEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, AppStateEntity entity) {
                statement.bindLong(1, entity.getCorrespondingTriggerId());
                String locationPermission = EventDao.this.permissionConverter.fromLocationPermission(entity.getLocationPermission());
                if (locationPermission == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, locationPermission);
                }
                if (entity.getNotificationPermission() == null) {
                    statement.bindNull(3);
                } else {
                    // authorizationToString throws for any status other than AUTHORIZED or DENIED.
                    // Such a status aborts the insert before the statement runs.
                    statement.bindString(3, EventDao.this.authorizationToString(entity.getNotificationPermission()));
                }
                statement.bindLong(4, entity.getBatteryLevel());
                Long lastRuleUpdate = EventDao.this.instantConverter.fromInstant(entity.getLastRuleUpdate());
                if (lastRuleUpdate == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, lastRuleUpdate);
                }
                String viewState = EventDao.this.viewStateConverter.fromAppRunState(entity.getViewState());
                if (viewState == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, viewState);
                }
                // The boolean is stored as 1 or 0. loadAppStates reads any non-zero value back as
                // true.
                statement.bindLong(7, (long) (entity.getForegroundServiceEnabled() ? 1 : 0));
                statement.bindLong(8, entity.getAppStateId());
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `app_state` (`correspondingTriggerId`,`locationPermission`,`notificationPermission`,`batteryLevel`,`lastRuleUpdate`,`viewState`,`foregroundServiceEnabled`,`appStateId`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
            }
        };
        // Three nullable strings plus the owning notification id, with deviceInfoId last. An id of
        // 0 is turned into a generated rowid.
        deviceInfoInsertionAdapter = new EntityInsertionAdapter<DeviceInfoEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, DeviceInfoEntity entity) {
                statement.bindLong(1, entity.getCorrespondingNotificationId());
                if (entity.getOs() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getOs());
                }
                if (entity.getOsVersion() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getOsVersion());
                }
                if (entity.getDeviceType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getDeviceType());
                }
                statement.bindLong(5, entity.getDeviceInfoId());
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `device_info` (`correspondingNotificationId`,`os`,`osVersion`,`deviceType`,`deviceInfoId`) VALUES (?,?,?,?,nullif(?, 0))";
            }
        };
        // Stores the zone's UUID as text and its custom data map through the same metadata
        // converter that app info uses, with zoneId auto-assigned when it is 0.
        zoneInfoInsertionAdapter = new EntityInsertionAdapter<ZoneInfoEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, ZoneInfoEntity entity) {
                statement.bindLong(1, entity.getCorrespondingNotificationId());
                String id = EventDao.this.uuidConverter.fromUuid(entity.getId());
                if (id == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, id);
                }
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                // The custom data map is serialized exactly as app metadata is, and loadZoneInfo
                // reads it back with toMetaData.
                String customData = EventDao.this.metadataConverter.fromMetaData(entity.getCustomData());
                if (customData == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, customData);
                }
                statement.bindLong(5, entity.getZoneId());
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `zone_info` (`correspondingNotificationId`,`id`,`name`,`customData`,`zoneId`) VALUES (?,?,?,?,nullif(?, 0))";
            }
        };
        // Deletes by eventId alone. A PendingFenceEntity whose other fields differ from the stored
        // row still removes the row with its eventId.
        pendingFenceDeletionAdapter = new EntityDeletionOrUpdateAdapter<PendingFenceEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, PendingFenceEntity entity) {
                statement.bindLong(1, entity.getEventId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `pending_fence` WHERE `eventId` = ?";
            }
        };
        // Notification tables are deleted by their auto-assigned notificationId. The entity must
        // therefore carry the id set when it was read or saved; an entity with id 0 removes only a
        // row whose id is 0.
        lifecycleNotificationDeletionAdapter = new EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LifecycleNotificationEventEntity entity) {
                statement.bindLong(1, entity.getNotificationId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `lifecycle_notification_event_entity` WHERE `notificationId` = ?";
            }
        };
        notificationEventDeletionAdapter = new EntityDeletionOrUpdateAdapter<NotificationEventEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, NotificationEventEntity entity) {
                statement.bindLong(1, entity.getNotificationId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `notification_event_entity` WHERE `notificationId` = ?";
            }
        };
        // Zone, app and device info rows are each deleted by their own generated id, not by the
        // notification id they point at.
        zoneInfoDeletionAdapter = new EntityDeletionOrUpdateAdapter<ZoneInfoEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, ZoneInfoEntity entity) {
                statement.bindLong(1, entity.getZoneId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `zone_info` WHERE `zoneId` = ?";
            }
        };
        appInfoDeletionAdapter = new EntityDeletionOrUpdateAdapter<AppInfoEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, AppInfoEntity entity) {
                statement.bindLong(1, entity.getAppInfoId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `app_info` WHERE `appInfoId` = ?";
            }
        };
        deviceInfoDeletionAdapter = new EntityDeletionOrUpdateAdapter<DeviceInfoEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, DeviceInfoEntity entity) {
                statement.bindLong(1, entity.getDeviceInfoId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `device_info` WHERE `deviceInfoId` = ?";
            }
        };
        // Fence-entered, fence-exited and lifecycle events are deleted by triggerId. This is the
        // same value their location, crossed-fence and app-state rows carry in
        // correspondingTriggerId.
        eventFenceEnteredDeletionAdapter = new EntityDeletionOrUpdateAdapter<FenceEnteredEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, FenceEnteredEntity entity) {
                statement.bindLong(1, entity.getTriggerId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `event_fence_entered` WHERE `triggerId` = ?";
            }
        };
        eventFenceExitedDeletionAdapter = new EntityDeletionOrUpdateAdapter<FenceExitedEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, FenceExitedEntity entity) {
                statement.bindLong(1, entity.getTriggerId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `event_fence_exited` WHERE `triggerId` = ?";
            }
        };
        eventLifecycleDeletionAdapter = new EntityDeletionOrUpdateAdapter<LifecycleEventEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LifecycleEventEntity entity) {
                statement.bindLong(1, entity.getTriggerId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `event_lifecycle` WHERE `triggerId` = ?";
            }
        };
        // Locations, crossed fences and app states are deleted by their own generated ids, which
        // are set on each entity when the loaders read the rows.
        locationDeletionAdapter = new EntityDeletionOrUpdateAdapter<LocationDetailsEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LocationDetailsEntity entity) {
                statement.bindLong(1, entity.getLocationId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `location` WHERE `locationId` = ?";
            }
        };
        // Matches on crossedFenceId, which loadCrossedFences sets on every entity it reads.
        // Entities from that loader can therefore be passed straight to deleteCrossedFenceRecords.
        crossedFenceDeletionAdapter = new EntityDeletionOrUpdateAdapter<CrossedFenceEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, CrossedFenceEntity entity) {
                statement.bindLong(1, entity.getCrossedFenceId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `crossed_fence` WHERE `crossedFenceId` = ?";
            }
        };
        // Shared by deleteAppState for one entity and deleteAppStates for a list, and matched on
        // appStateId in both cases.
        appStateDeletionAdapter = new EntityDeletionOrUpdateAdapter<AppStateEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, AppStateEntity entity) {
                statement.bindLong(1, entity.getAppStateId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `app_state` WHERE `appStateId` = ?";
            }
        };
        // Binds every column again in insert order, then adds the key for the WHERE clause.
        notificationEventUpdateAdapter = new EntityDeletionOrUpdateAdapter<NotificationEventEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, NotificationEventEntity entity) {
                String triggerChainId = EventDao.this.uuidConverter.fromUuid(entity.getTriggerChainId());
                if (triggerChainId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, triggerChainId);
                }
                String notificationType = EventDao.this.notificationTypeConverter.fromNotificationType(entity.getNotificationType());
                if (notificationType == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, notificationType);
                }
                String installRef = EventDao.this.uuidConverter.fromUuid(entity.getInstallRef());
                if (installRef == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, installRef);
                }
                String projectId = EventDao.this.uuidConverter.fromUuid(entity.getProjectId());
                if (projectId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, projectId);
                }
                statement.bindLong(5, entity.getRetryCount());
                Long submissionTime = EventDao.this.instantConverter.fromInstant(entity.getSubmissionTime());
                if (submissionTime == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, submissionTime);
                }
                // Position 7 sets the notificationId column to the entity's id. For an entity with
                // id 42, this writes 42 over the stored 42.
                statement.bindLong(7, entity.getNotificationId());
                // Position 8 feeds WHERE notificationId = ?. The entity's own id therefore chooses
                // the row to rewrite, and an id with no row updates nothing.
                statement.bindLong(8, entity.getNotificationId());
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `notification_event_entity` SET `triggerChainId` = ?,`notificationType` = ?,`installRef` = ?,`projectId` = ?,`retryCount` = ?,`submissionTime` = ?,`notificationId` = ? WHERE `notificationId` = ?";
            }
        };
        // Binds notificationId twice, like the notification update, over the lifecycle table's own
        // column list.
        lifecycleNotificationUpdateAdapter = new EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LifecycleNotificationEventEntity entity) {
                String notificationType = EventDao.this.notificationTypeConverter.fromNotificationType(entity.getNotificationType());
                if (notificationType == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, notificationType);
                }
                String installRef = EventDao.this.uuidConverter.fromUuid(entity.getInstallRef());
                if (installRef == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, installRef);
                }
                String projectId = EventDao.this.uuidConverter.fromUuid(entity.getProjectId());
                if (projectId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, projectId);
                }
                statement.bindLong(4, entity.getRetryCount());
                Long submissionTime = EventDao.this.instantConverter.fromInstant(entity.getSubmissionTime());
                if (submissionTime == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, submissionTime);
                }
                String lifecycleId = EventDao.this.uuidConverter.fromUuid(entity.getLifecycleId());
                if (lifecycleId == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, lifecycleId);
                }
                // Positions 7 and 8 both take notificationId: one sets the column and one selects
                // the row in WHERE.
                statement.bindLong(7, entity.getNotificationId());
                statement.bindLong(8, entity.getNotificationId());
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `lifecycle_notification_event_entity` SET `notificationType` = ?,`installRef` = ?,`projectId` = ?,`retryCount` = ?,`submissionTime` = ?,`lifecycleId` = ?,`notificationId` = ? WHERE `notificationId` = ?";
            }
        };
    }

    /**
     * For each triggerId key, fills the list already stored in the map with every location row
     * whose correspondingTriggerId equals that key. Callers must put an empty list under every key
     * first, because rows for a key with no list are skipped.
     */
    private void loadLocations(LongSparseArray<ArrayList<LocationDetailsEntity>> map) {
        if (map.isEmpty()) {
            return;
        }
        // SQLite allows at most 999 bound variables per query, so large maps are loaded in chunks.
        if (map.size() > 999) {
            // Each chunk holds the same list objects as the map. Rows appended while a chunk loads
            // therefore land directly in the caller's lists, with nothing to copy back.
            LongSparseArray<ArrayList<LocationDetailsEntity>> chunk = new LongSparseArray<>(999);
            int size = map.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                chunk.put(map.keyAt(index), map.valueAt(index));
                index++;
                // The count triggers a query at 999 keys and then starts a new chunk. For example,
                // 2,500 keys become chunks of 999, 999 and 502, and each recursive call falls
                // through to the single-query path.
                if (++count == 999) {
                    loadLocations(chunk);
                    chunk = new LongSparseArray<>(999);
                    count = 0;
                }
            }
            // Flushes the partial last chunk. Without this step, the final size mod 999 keys would
            // never be queried.
            if (count > 0) {
                loadLocations(chunk);
            }
            return;
        }
        // Builds WHERE correspondingTriggerId IN (?,?,...) with one placeholder per key, so the
        // argument count passed to acquire must equal the map size.
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `correspondingTriggerId`,`longitude`,`latitude`,`horizontalAccuracy`,`time`,`altitude`,`verticalAccuracy`,`bearing`,`speed`,`locationId` FROM `location` WHERE `correspondingTriggerId` IN (");
        int size = map.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size);
        int argIndex = 1;
        for (int i = 0; i < map.size(); i++) {
            // Keys are bound from argument 1 in the map's index order. LongSparseArray keeps its
            // keys sorted, so the arguments go in ascending order.
            query.bindLong(argIndex, map.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            // The key column is found by name, while the entity fields below are read by position
            // and rely on the SELECT's column order. A result of -1 leaves every list unchanged.
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingTriggerId");
            if (columnIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                // A row is routed by its key to that trigger's list. Several locations for one
                // trigger therefore all go into one list, in cursor order.
                ArrayList<LocationDetailsEntity> list = map.get(cursor.getLong(columnIndex));
                if (list != null) {
                    long correspondingTriggerId = cursor.getLong(0);
                    double longitude = cursor.getDouble(1);
                    double latitude = cursor.getDouble(2);
                    float horizontalAccuracy = cursor.getFloat(3);
                    // Nullable columns are tested with isNull first, so NULL becomes a Java null
                    // instead of a primitive default value.
                    Long timeValue = cursor.isNull(4) ? null : Long.valueOf(cursor.getLong(4));
                    Instant time = instantConverter.toInstant(timeValue);
                    Double altitude = cursor.isNull(5) ? null : Double.valueOf(cursor.getDouble(5));
                    Float verticalAccuracy = cursor.isNull(6) ? null : Float.valueOf(cursor.getFloat(6));
                    Float bearing = cursor.isNull(7) ? null : Float.valueOf(cursor.getFloat(7));
                    Float speed = cursor.isNull(8) ? null : Float.valueOf(cursor.getFloat(8));
                    LocationDetailsEntity location = new LocationDetailsEntity(correspondingTriggerId, longitude,
                            latitude, horizontalAccuracy, time, altitude, verticalAccuracy, bearing, speed);
                    // The generated id is set after construction because the constructor does not
                    // take it. Deletion by locationId depends on this value.
                    location.setLocationId(cursor.getLong(9));
                    list.add(location);
                }
            }
        } finally {
            // Closed in finally, so the cursor is closed even when a converter throws part way
            // through.
            cursor.close();
        }
    }

    /**
     * Replaces each notification id's value in the map with the zone_info row that points at it.
     * Keys with no row keep the null placeholder they were given.
     */
    private void loadZoneInfo(LongSparseArray<ZoneInfoEntity> map) throws IOException {
        if (map.isEmpty()) {
            return;
        }
        // SQLite allows at most 999 bound variables per query, so large maps are loaded in chunks.
        if (map.size() > 999) {
            LongSparseArray<ZoneInfoEntity> chunk = new LongSparseArray<>(999);
            int size = map.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                // Unlike the list loaders, these maps are filled by replacing values. Each chunk
                // therefore starts with null values of its own, and the results have to be copied
                // back.
                chunk.put(map.keyAt(index), null);
                index++;
                if (++count == 999) {
                    loadZoneInfo(chunk);
                    // Every chunk key already exists in the map, so putAll only replaces values
                    // and never shifts indexes. The index-based walk over the map stays correct
                    // between chunks.
                    map.putAll(chunk);
                    chunk = new LongSparseArray<>(999);
                    count = 0;
                }
            }
            if (count > 0) {
                loadZoneInfo(chunk);
                map.putAll(chunk);
            }
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // The SELECT column order fixes the positions 0 to 4 read below, so a change here must
        // also change those getters.
        builder.append("SELECT `correspondingNotificationId`,`id`,`name`,`customData`,`zoneId` FROM `zone_info` WHERE `correspondingNotificationId` IN (");
        int size = map.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size);
        int argIndex = 1;
        for (int i = 0; i < map.size(); i++) {
            query.bindLong(argIndex, map.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
            if (columnIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                long key = cursor.getLong(columnIndex);
                // containsKey is used rather than get, because every wanted key maps to null
                // before loading. If two rows share a key, the later one overwrites the earlier.
                if (map.containsKey(key)) {
                    long correspondingNotificationId = cursor.getLong(0);
                    String idValue = cursor.isNull(1) ? null : cursor.getString(1);
                    UUID id = uuidConverter.toUuid(idValue);
                    String name = cursor.isNull(2) ? null : cursor.getString(2);
                    String customDataValue = cursor.isNull(3) ? null : cursor.getString(3);
                    // The custom data text is parsed back into a map by the same converter that
                    // wrote it in the zone insert.
                    Map customData = metadataConverter.toMetaData(customDataValue);
                    ZoneInfoEntity zoneInfo = new ZoneInfoEntity(correspondingNotificationId, id, name, customData);
                    // The generated id is set after construction so that deleteZoneInfo can match
                    // this row.
                    zoneInfo.setZoneId(cursor.getLong(4));
                    map.put(key, zoneInfo);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts one notification and resumes the caller with the new row id. For example, an entity
     * with id 0 gets back the rowid SQLite assigned through nullif.
     */
    @Override
    public Object saveTriggerNotification(NotificationEventEntity entity, Continuation continuation) {
        // The true flag sends the callable to Room's transaction dispatcher. The callable then
        // opens its own transaction around the single insert.
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() {
                EventDao.this.database.beginTransaction();
                try {
                    // If the insert throws, setTransactionSuccessful is skipped and endTransaction
                    // in finally rolls back, so no row is written.
                    long id = EventDao.this.notificationEventInsertionAdapter.insertAndReturnId(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return id;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes every fence-entered row whose triggerId matches an entity in the list, inside one
     * transaction. A failure part way through therefore leaves all of those rows in place.
     */
    @Override
    public Object deleteFenceEnteredRecords(List entities, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    // handleMultiple runs the DELETE once per entity. An empty list runs nothing
                    // and still commits.
                    EventDao.this.eventFenceEnteredDeletionAdapter.handleMultiple(entities);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes fence-exited rows by triggerId in one transaction. All of the rows go, or none do if
     * a delete throws.
     */
    @Override
    public Object deleteFenceExitedRecords(List entities, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.eventFenceExitedDeletionAdapter.handleMultiple(entities);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes location rows by their generated locationId in one transaction, one statement per
     * entity in the list.
     */
    @Override
    public Object deleteLocationRecords(List entities, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.locationDeletionAdapter.handleMultiple(entities);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Loads every notification together with its zone, app and device info and its lists of
     * entered and exited fences. The query is acquired before the callable and released in the
     * callable's finally.
     */
    @Override
    public Object getAllTriggerNotifications(Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity", 0);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<NotificationWithRelationships>>() {
            @Override
            public List<NotificationWithRelationships> call() throws IOException {
                // Running the parent query and every relation query in one transaction makes them
                // read the same committed state of the database.
                EventDao.this.database.beginTransaction();
                List<NotificationWithRelationships> list;
                try {
                    // The true argument lets DBUtil copy the cursor before use. This cursor is
                    // walked twice, with a rewind in between.
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        // The OrThrow lookups fail at once if a column is missing from the table,
                        // instead of reading the wrong column later.
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        LongSparseArray<ZoneInfoEntity> zoneInfos = new LongSparseArray<>();
                        LongSparseArray<AppInfoEntity> appInfos = new LongSparseArray<>();
                        LongSparseArray<DeviceInfoEntity> deviceInfos = new LongSparseArray<>();
                        LongSparseArray<ArrayList<FenceEnteredWithRelationships>> fencesEntered = new LongSparseArray<>();
                        LongSparseArray<ArrayList<FenceExitedWithRelationships>> fencesExited = new LongSparseArray<>();
                        // The first pass records each notificationId as a key in all five maps.
                        // Single-value maps get null, and list maps get one empty list per key,
                        // which is reused if an id repeats.
                        while (cursor.moveToNext()) {
                            zoneInfos.put(cursor.getLong(notificationIdIndex), null);
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            long enteredKey = cursor.getLong(notificationIdIndex);
                            if (fencesEntered.get(enteredKey) == null) {
                                fencesEntered.put(enteredKey, new ArrayList<>());
                            }
                            long exitedKey = cursor.getLong(notificationIdIndex);
                            if (fencesExited.get(exitedKey) == null) {
                                fencesExited.put(exitedKey, new ArrayList<>());
                            }
                        }
                        // Rewinds before the relation loads, so the second loop starts again at
                        // the first row.
                        cursor.moveToPosition(-1);
                        // Runs one IN query per relation instead of one per notification. With 50
                        // notifications this gives five batched selects, plus the fence loaders'
                        // own nested ones, rather than 250.
                        EventDao.this.loadZoneInfo(zoneInfos);
                        EventDao.this.loadAppInfo(appInfos);
                        EventDao.this.loadDeviceInfo(deviceInfos);
                        EventDao.this.loadEventFencesEntered(fencesEntered);
                        EventDao.this.loadEventFencesExited(fencesExited);
                        // getCount gives the exact number of rows, so the result list never has to
                        // grow.
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            String triggerChainIdValue = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                            UUID triggerChainId = EventDao.this.uuidConverter.toUuid(triggerChainIdValue);
                            String typeValue = cursor.isNull(notificationTypeIndex) ? null
                                    : cursor.getString(notificationTypeIndex);
                            NotificationType type = EventDao.this.notificationTypeConverter.toNotificationType(typeValue);
                            String installRefValue = cursor.isNull(installRefIndex) ? null
                                    : cursor.getString(installRefIndex);
                            UUID installRef = EventDao.this.uuidConverter.toUuid(installRefValue);
                            String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                    : cursor.getString(projectIdIndex);
                            UUID projectId = EventDao.this.uuidConverter.toUuid(projectIdValue);
                            int retryCount = cursor.getInt(retryCountIndex);
                            Long submissionTimeValue;
                            if (cursor.isNull(submissionTimeIndex)) {
                                submissionTimeValue = null;
                            } else {
                                submissionTimeValue = cursor.getLong(submissionTimeIndex);
                            }
                            Instant submissionTime = EventDao.this.instantConverter.toInstant(submissionTimeValue);
                            NotificationEventEntity entity = new NotificationEventEntity(triggerChainId, type,
                                    installRef, projectId, retryCount, submissionTime);
                            // The id is set after construction, and the relation lookups below use
                            // the same id, so each result is paired with its own children.
                            entity.setNotificationId(cursor.getLong(notificationIdIndex));
                            // Zone, app and device info stay null for a notification without such
                            // a row. The list fallbacks below make sure both fence lists are
                            // non-null.
                            ZoneInfoEntity zoneInfo = zoneInfos.get(cursor.getLong(notificationIdIndex));
                            AppInfoEntity appInfo = appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = deviceInfos.get(cursor.getLong(notificationIdIndex));
                            ArrayList<FenceEnteredWithRelationships> entered = fencesEntered.get(cursor.getLong(notificationIdIndex));
                            if (entered == null) {
                                entered = new ArrayList<>();
                            }
                            ArrayList<FenceExitedWithRelationships> exited = fencesExited.get(cursor.getLong(notificationIdIndex));
                            if (exited == null) {
                                exited = new ArrayList<>();
                            }
                            list.add(new NotificationWithRelationships(entity, zoneInfo, appInfo, deviceInfo, entered, exited));
                        }
                        // Marked successful only after every row has been built. An exception
                        // before this point makes endTransaction roll back and discards the read.
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        // Returns the pooled query to Room after the cursor is closed. This runs
                        // whether the read succeeded or threw.
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Loads every pending fence with its zone info and its entered-fence events. Both are looked
     * up by the fence's eventId, used as the notification id that those tables carry in
     * correspondingNotificationId.
     */
    @Override
    public Object getAllPendingFences(Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pending_fence", 0);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<PendingFenceWithRelationships>>() {
            @Override
            public List<PendingFenceWithRelationships> call() throws IOException {
                EventDao.this.database.beginTransaction();
                List<PendingFenceWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        LongSparseArray<ZoneInfoEntity> zoneInfos = new LongSparseArray<>();
                        LongSparseArray<ArrayList<FenceEnteredWithRelationships>> fencesEntered = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            // The same eventId keys both maps. If an eventId repeats, the list
                            // created first is kept.
                            zoneInfos.put(cursor.getLong(eventIdIndex), null);
                            long key = cursor.getLong(eventIdIndex);
                            if (fencesEntered.get(key) == null) {
                                fencesEntered.put(key, new ArrayList<>());
                            }
                        }
                        cursor.moveToPosition(-1);
                        // Zone info and entered fences are filled by batched queries before any
                        // result is built, so the second pass only does map lookups.
                        EventDao.this.loadZoneInfo(zoneInfos);
                        EventDao.this.loadEventFencesEntered(fencesEntered);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            String triggerChainIdValue = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                            UUID triggerChainId = EventDao.this.uuidConverter.toUuid(triggerChainIdValue);
                            String spatialObjectValue = cursor.isNull(spatialObjectIndex) ? null
                                    : cursor.getString(spatialObjectIndex);
                            ISpatialObject spatialObject = EventDao.this.spatialObjectConverter.toSpatialObject(spatialObjectValue);
                            long eventId = cursor.getLong(eventIdIndex);
                            PendingFenceEntity entity = new PendingFenceEntity(triggerChainId,
                                    spatialObject, eventId);
                            // Zone info may be null for a fence with no matching zone_info row,
                            // while the entered list falls back to empty.
                            ZoneInfoEntity zoneInfo = zoneInfos.get(cursor.getLong(eventIdIndex));
                            ArrayList<FenceEnteredWithRelationships> entered = fencesEntered.get(cursor.getLong(eventIdIndex));
                            if (entered == null) {
                                entered = new ArrayList<>();
                            }
                            list.add(new PendingFenceWithRelationships(entity, zoneInfo, entered));
                        }
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Inserts one lifecycle notification in its own transaction and resumes the caller with the
     * rowid SQLite assigned or kept.
     */
    @Override
    public Object saveLifecycleNotification(LifecycleNotificationEventEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() {
                EventDao.this.database.beginTransaction();
                try {
                    long id = EventDao.this.lifecycleNotificationInsertionAdapter.insertAndReturnId(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return id;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Rewrites the row with the entity's notificationId. If no row matches, the table stays
     * unchanged and the call still returns normally.
     */
    @Override
    public Object updateTriggerNotification(NotificationEventEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.notificationEventUpdateAdapter.handle(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Loads every lifecycle notification with its app info, its device info and one lifecycle
     * event, all keyed by notificationId. Each of the three can be null when no child row points
     * at the notification.
     */
    @Override
    public Object getAllLifecycleNotifications(Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity", 0);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<LifecycleNotificationWithRelationships>>() {
            @Override
            public List<LifecycleNotificationWithRelationships> call() throws IOException {
                EventDao.this.database.beginTransaction();
                List<LifecycleNotificationWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        LongSparseArray<AppInfoEntity> appInfos = new LongSparseArray<>();
                        LongSparseArray<DeviceInfoEntity> deviceInfos = new LongSparseArray<>();
                        LongSparseArray<LifecycleEventWithRelationships> lifecycleEvents = new LongSparseArray<>();
                        // All three relations are single-valued, so each map just gets the id with
                        // a null placeholder for its loader to replace.
                        while (cursor.moveToNext()) {
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            lifecycleEvents.put(cursor.getLong(notificationIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        EventDao.this.loadAppInfo(appInfos);
                        EventDao.this.loadDeviceInfo(deviceInfos);
                        // loadEventLifecycles also loads each event's app state by triggerId
                        // inside this same transaction.
                        EventDao.this.loadEventLifecycles(lifecycleEvents);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            String typeValue = cursor.isNull(notificationTypeIndex) ? null : cursor.getString(notificationTypeIndex);
                            NotificationType type = EventDao.this.notificationTypeConverter.toNotificationType(typeValue);
                            String installRefValue = cursor.isNull(installRefIndex) ? null
                                    : cursor.getString(installRefIndex);
                            UUID installRef = EventDao.this.uuidConverter.toUuid(installRefValue);
                            String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                    : cursor.getString(projectIdIndex);
                            UUID projectId = EventDao.this.uuidConverter.toUuid(projectIdValue);
                            int retryCount = cursor.getInt(retryCountIndex);
                            Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
                                    : Long.valueOf(cursor.getLong(submissionTimeIndex));
                            Instant submissionTime = EventDao.this.instantConverter.toInstant(submissionTimeValue);
                            String lifecycleIdValue = cursor.isNull(lifecycleIdIndex) ? null
                                    : cursor.getString(lifecycleIdIndex);
                            UUID lifecycleId = EventDao.this.uuidConverter.toUuid(lifecycleIdValue);
                            // The entity is rebuilt without its id, and the id is then set from
                            // the same row.
                            LifecycleNotificationEventEntity entity = new LifecycleNotificationEventEntity(type, installRef,
                                    projectId, retryCount, submissionTime, lifecycleId);
                            entity.setNotificationId(cursor.getLong(notificationIdIndex));
                            AppInfoEntity appInfo = appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = deviceInfos.get(cursor.getLong(notificationIdIndex));
                            LifecycleEventWithRelationships lifecycleEvent = lifecycleEvents.get(cursor.getLong(notificationIdIndex));
                            list.add(new LifecycleNotificationWithRelationships(entity, appInfo, deviceInfo, lifecycleEvent));
                        }
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Replaces each notification id's null with the device_info row that points at it, splitting
     * large maps into chunks in the same way loadZoneInfo does.
     */
    private void loadDeviceInfo(LongSparseArray<DeviceInfoEntity> map) {
        if (map.isEmpty()) {
            return;
        }
        // SQLite allows at most 999 bound variables per query, so large maps are loaded in chunks.
        if (map.size() > 999) {
            LongSparseArray<DeviceInfoEntity> chunk = new LongSparseArray<>(999);
            int size = map.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                chunk.put(map.keyAt(index), null);
                index++;
                if (++count == 999) {
                    loadDeviceInfo(chunk);
                    // Copies the chunk's loaded rows back into the caller's map. Without this
                    // step, results for maps over 999 keys would be lost.
                    map.putAll(chunk);
                    chunk = new LongSparseArray<>(999);
                    count = 0;
                }
            }
            if (count > 0) {
                loadDeviceInfo(chunk);
                map.putAll(chunk);
            }
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `correspondingNotificationId`,`os`,`osVersion`,`deviceType`,`deviceInfoId` FROM `device_info` WHERE `correspondingNotificationId` IN (");
        int size = map.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size);
        int argIndex = 1;
        for (int i = 0; i < map.size(); i++) {
            query.bindLong(argIndex, map.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
            if (columnIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                long key = cursor.getLong(columnIndex);
                // A notification with several device rows ends up with the last one the cursor
                // returns.
                if (map.containsKey(key)) {
                    long correspondingNotificationId = cursor.getLong(0);
                    String os = cursor.isNull(1) ? null : cursor.getString(1);
                    String osVersion = cursor.isNull(2) ? null : cursor.getString(2);
                    String deviceType = cursor.isNull(3) ? null : cursor.getString(3);
                    DeviceInfoEntity deviceInfo = new DeviceInfoEntity(correspondingNotificationId, os, osVersion, deviceType);
                    deviceInfo.setDeviceInfoId(cursor.getLong(4));
                    map.put(key, deviceInfo);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts one fence-entered event and returns the rowid SQLite reports for it. triggerId
     * itself is stored exactly as set on the entity.
     */
    @Override
    public Object saveFenceEntered(FenceEnteredEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() {
                EventDao.this.database.beginTransaction();
                try {
                    long id = EventDao.this.eventFenceEnteredInsertionAdapter.insertAndReturnId(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return id;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts one lifecycle event in its own transaction and returns the reported rowid.
     */
    @Override
    public Object saveLifecycleEvent(LifecycleEventEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() {
                EventDao.this.database.beginTransaction();
                try {
                    long id = EventDao.this.eventLifecycleInsertionAdapter.insertAndReturnId(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return id;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Rewrites all columns of the lifecycle notification whose id matches. A non-matching id is a
     * silent no-op.
     */
    @Override
    public Object updateLifecycleNotification(LifecycleNotificationEventEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.lifecycleNotificationUpdateAdapter.handle(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Appends to each notification id's list every event_fence_exited row that points at it. Each
     * row is paired with the locations and app state attached to that event's triggerId, which
     * takes a second level of batched queries.
     */
    private void loadEventFencesExited(LongSparseArray<ArrayList<FenceExitedWithRelationships>> map) {
        if (map.isEmpty()) {
            return;
        }
        // SQLite allows at most 999 bound variables per query, so large maps are loaded in chunks.
        if (map.size() > 999) {
            LongSparseArray<ArrayList<FenceExitedWithRelationships>> chunk = new LongSparseArray<>(999);
            int size = map.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                // The chunk holds the caller's own lists, so rows added while the chunk loads
                // reach the map directly.
                chunk.put(map.keyAt(index), map.valueAt(index));
                index++;
                if (++count == 999) {
                    loadEventFencesExited(chunk);
                    chunk = new LongSparseArray<>(999);
                    count = 0;
                }
            }
            if (count > 0) {
                loadEventFencesExited(chunk);
            }
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `correspondingNotificationId`,`fenceId`,`fenceName`,`distance`,`distanceRequired`,`dwellTime`,`eventTime`,`localEventTime`,`triggerId` FROM `event_fence_exited` WHERE `correspondingNotificationId` IN (");
        int size = map.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size);
        int argIndex = 1;
        for (int i = 0; i < map.size(); i++) {
            query.bindLong(argIndex, map.keyAt(i));
            argIndex++;
        }
        // Copying is allowed here because, as in the public readers, this cursor is walked twice.
        Cursor cursor = DBUtil.query(database, query, true, null);
        try {
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
            if (columnIndex == -1) {
                return;
            }
            // The nested first pass uses each exited event's triggerId as the key for its
            // locations and its app state.
            LongSparseArray<ArrayList<LocationDetailsEntity>> locations = new LongSparseArray<>();
            LongSparseArray<AppStateEntity> appStates = new LongSparseArray<>();
            while (cursor.moveToNext()) {
                // Column 8 is triggerId by its position in the SELECT above. Changing the column
                // list shifts this index.
                long key = cursor.getLong(8);
                if (locations.get(key) == null) {
                    locations.put(key, new ArrayList<>());
                }
                appStates.put(cursor.getLong(8), null);
            }
            cursor.moveToPosition(-1);
            // Loads for every event of this chunk at once. For example, 30 exited events cost one
            // location select and one app-state select instead of 60 separate selects.
            loadLocations(locations);
            loadAppStates(appStates);
            while (cursor.moveToNext()) {
                // Rows whose notification id has no list in the map are skipped, just as they are
                // in the location loader.
                ArrayList<FenceExitedWithRelationships> list = map.get(cursor.getLong(columnIndex));
                if (list != null) {
                    long correspondingNotificationId = cursor.getLong(0);
                    String fenceIdValue = cursor.isNull(1) ? null : cursor.getString(1);
                    UUID fenceId = uuidConverter.toUuid(fenceIdValue);
                    String fenceName = cursor.isNull(2) ? null : cursor.getString(2);
                    double distance = cursor.getDouble(3);
                    double distanceRequired = cursor.getDouble(4);
                    long dwellTime = cursor.getLong(5);
                    Long eventTimeValue = cursor.isNull(6) ? null : Long.valueOf(cursor.getLong(6));
                    Instant eventTime = instantConverter.toInstant(eventTimeValue);
                    String localEventTime = cursor.isNull(7) ? null : cursor.getString(7);
                    long triggerId = cursor.getLong(8);
                    FenceExitedEntity entity = new FenceExitedEntity(correspondingNotificationId, fenceId, fenceName,
                            distance, distanceRequired, dwellTime, eventTime, localEventTime, triggerId);
                    ArrayList<LocationDetailsEntity> entityLocations = locations.get(cursor.getLong(8));
                    if (entityLocations == null) {
                        entityLocations = new ArrayList<>();
                    }
                    AppStateEntity appState = appStates.get(cursor.getLong(8));
                    // The app state may be null when no app_state row carries this triggerId.
                    // Locations fall back to an empty list.
                    list.add(new FenceExitedWithRelationships(entity, entityLocations, appState));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces each notification id's null with its event_lifecycle row, wrapped together with
     * that event's app state. If a key has several rows, the last one wins.
     */
    private void loadEventLifecycles(LongSparseArray<LifecycleEventWithRelationships> map) {
        if (map.isEmpty()) {
            return;
        }
        // SQLite allows at most 999 bound variables per query, so large maps are loaded in chunks.
        if (map.size() > 999) {
            LongSparseArray<LifecycleEventWithRelationships> chunk = new LongSparseArray<>(999);
            int size = map.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                chunk.put(map.keyAt(index), null);
                index++;
                if (++count == 999) {
                    loadEventLifecycles(chunk);
                    // Copies the loaded wrappers back into the caller's map. The chunk began with
                    // null values of its own.
                    map.putAll(chunk);
                    chunk = new LongSparseArray<>(999);
                    count = 0;
                }
            }
            if (count > 0) {
                loadEventLifecycles(chunk);
                map.putAll(chunk);
            }
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `eventType`,`correspondingNotificationId`,`eventTime`,`localEventTime`,`triggerId` FROM `event_lifecycle` WHERE `correspondingNotificationId` IN (");
        int size = map.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size);
        int argIndex = 1;
        for (int i = 0; i < map.size(); i++) {
            query.bindLong(argIndex, map.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, true, null);
        try {
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
            if (columnIndex == -1) {
                return;
            }
            LongSparseArray<AppStateEntity> appStates = new LongSparseArray<>();
            while (cursor.moveToNext()) {
                // Column 4 is triggerId, the value that app_state rows point at through
                // correspondingTriggerId.
                appStates.put(cursor.getLong(4), null);
            }
            cursor.moveToPosition(-1);
            loadAppStates(appStates);
            while (cursor.moveToNext()) {
                long key = cursor.getLong(columnIndex);
                // containsKey is needed because wanted keys map to null until this point.
                if (map.containsKey(key)) {
                    String typeValue = cursor.isNull(0) ? null : cursor.getString(0);
                    TriggerEvent.Type type = triggerTypeConverter.toTriggerType(typeValue);
                    long correspondingNotificationId = cursor.getLong(1);
                    Long eventTimeValue = cursor.isNull(2) ? null : Long.valueOf(cursor.getLong(2));
                    Instant eventTime = instantConverter.toInstant(eventTimeValue);
                    String localEventTime = cursor.isNull(3) ? null : cursor.getString(3);
                    long triggerId = cursor.getLong(4);
                    LifecycleEventEntity entity = new LifecycleEventEntity(type, correspondingNotificationId, eventTime,
                            localEventTime, triggerId);
                    AppStateEntity appState = appStates.get(cursor.getLong(4));
                    map.put(key, new LifecycleEventWithRelationships(entity, appState));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts a location without returning its id. A locationId of 0 becomes a generated rowid
     * through the query's nullif.
     */
    @Override
    public Object saveLocation(LocationDetailsEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.locationInsertionAdapter.insert(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts one pending fence and returns the reported rowid. eventId itself is stored as set on
     * the entity.
     */
    @Override
    public Object savePendingFence(PendingFenceEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() {
                EventDao.this.database.beginTransaction();
                try {
                    long id = EventDao.this.pendingFenceInsertionAdapter.insertAndReturnId(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return id;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Appends entered-fence events to each notification id's list. Each event carries its
     * locations, its crossed fences and its app state, all loaded in batches by the event's
     * triggerId.
     */
    private void loadEventFencesEntered(LongSparseArray<ArrayList<FenceEnteredWithRelationships>> map) {
        if (map.isEmpty()) {
            return;
        }
        // SQLite allows at most 999 bound variables per query, so large maps are loaded in chunks.
        if (map.size() > 999) {
            LongSparseArray<ArrayList<FenceEnteredWithRelationships>> chunk = new LongSparseArray<>(999);
            int size = map.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                // The chunk shares the caller's lists, so appended events land in the map with
                // nothing to copy back.
                chunk.put(map.keyAt(index), map.valueAt(index));
                index++;
                if (++count == 999) {
                    loadEventFencesEntered(chunk);
                    chunk = new LongSparseArray<>(999);
                    count = 0;
                }
            }
            if (count > 0) {
                loadEventFencesEntered(chunk);
            }
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `correspondingNotificationId`,`fenceId`,`fenceName`,`eventTime`,`localEventTime`,`triggerId` FROM `event_fence_entered` WHERE `correspondingNotificationId` IN (");
        int size = map.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size);
        int argIndex = 1;
        for (int i = 0; i < map.size(); i++) {
            query.bindLong(argIndex, map.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, true, null);
        try {
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
            if (columnIndex == -1) {
                return;
            }
            LongSparseArray<ArrayList<LocationDetailsEntity>> locations = new LongSparseArray<>();
            LongSparseArray<ArrayList<CrossedFenceEntity>> crossedFences = new LongSparseArray<>();
            LongSparseArray<AppStateEntity> appStates = new LongSparseArray<>();
            // For each entered event, the triggerId in column 5 keys three maps: the location
            // list, the crossed-fence list and the app state.
            while (cursor.moveToNext()) {
                long locationKey = cursor.getLong(5);
                if (locations.get(locationKey) == null) {
                    locations.put(locationKey, new ArrayList<>());
                }
                long crossedFenceKey = cursor.getLong(5);
                if (crossedFences.get(crossedFenceKey) == null) {
                    crossedFences.put(crossedFenceKey, new ArrayList<>());
                }
                appStates.put(cursor.getLong(5), null);
            }
            cursor.moveToPosition(-1);
            // The three loads read separate tables and fill separate maps. All of them must finish
            // before the second pass reads the maps.
            loadLocations(locations);
            loadCrossedFences(crossedFences);
            loadAppStates(appStates);
            while (cursor.moveToNext()) {
                ArrayList<FenceEnteredWithRelationships> list = map.get(cursor.getLong(columnIndex));
                if (list != null) {
                    long correspondingNotificationId = cursor.getLong(0);
                    String fenceIdValue = cursor.isNull(1) ? null : cursor.getString(1);
                    UUID fenceId = uuidConverter.toUuid(fenceIdValue);
                    String fenceName = cursor.isNull(2) ? null : cursor.getString(2);
                    Long eventTimeValue = cursor.isNull(3) ? null : Long.valueOf(cursor.getLong(3));
                    Instant eventTime = instantConverter.toInstant(eventTimeValue);
                    String localEventTime = cursor.isNull(4) ? null : cursor.getString(4);
                    long triggerId = cursor.getLong(5);
                    FenceEnteredEntity entity = new FenceEnteredEntity(correspondingNotificationId, fenceId, fenceName,
                            eventTime, localEventTime, triggerId);
                    ArrayList<LocationDetailsEntity> entityLocations = locations.get(cursor.getLong(5));
                    if (entityLocations == null) {
                        entityLocations = new ArrayList<>();
                    }
                    ArrayList<CrossedFenceEntity> entityCrossedFences = crossedFences.get(cursor.getLong(5));
                    if (entityCrossedFences == null) {
                        entityCrossedFences = new ArrayList<>();
                    }
                    AppStateEntity appState = appStates.get(cursor.getLong(5));
                    // Each wrapper receives non-null lists, while its app state is null when no
                    // app_state row matches the triggerId.
                    list.add(new FenceEnteredWithRelationships(entity, entityLocations, entityCrossedFences, appState));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts a crossed fence with its embedded location columns and does not return the generated
     * crossedFenceId.
     */
    @Override
    public Object saveCrossedFence(CrossedFenceEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.crossedFenceInsertionAdapter.insert(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts app info. An appInfoId of 0 is replaced by a generated rowid, which is not returned.
     */
    @Override
    public Object saveAppInfo(AppInfoEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.appInfoInsertionAdapter.insert(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Looks up one pending fence by eventId. The result is null when no row matches.
     */
    @Override
    public Object getPendingFenceById(long eventId, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pending_fence WHERE eventId = ?", 1);
        // Binding happens before the callable is scheduled, so the query is ready when call() runs
        // on Room's dispatcher.
        query.bindLong(1, eventId);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<PendingFenceWithRelationships>() {
            @Override
            public PendingFenceWithRelationships call() throws IOException {
                EventDao.this.database.beginTransaction();
                PendingFenceWithRelationships result = null;
                try {
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        LongSparseArray<ZoneInfoEntity> zoneInfos = new LongSparseArray<>();
                        LongSparseArray<ArrayList<FenceEnteredWithRelationships>> fencesEntered = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            zoneInfos.put(cursor.getLong(eventIdIndex), null);
                            long key = cursor.getLong(eventIdIndex);
                            if (fencesEntered.get(key) == null) {
                                fencesEntered.put(key, new ArrayList<>());
                            }
                        }
                        cursor.moveToPosition(-1);
                        EventDao.this.loadZoneInfo(zoneInfos);
                        EventDao.this.loadEventFencesEntered(fencesEntered);
                        // Relations were loaded for every row, but only the first row becomes the
                        // result. moveToFirst also rewinds past the first pass.
                        if (cursor.moveToFirst()) {
                            String triggerChainIdValue = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                            UUID triggerChainId = EventDao.this.uuidConverter.toUuid(triggerChainIdValue);
                            String spatialObjectValue = cursor.isNull(spatialObjectIndex) ? null : cursor.getString(spatialObjectIndex);
                            ISpatialObject spatialObject = EventDao.this.spatialObjectConverter.toSpatialObject(spatialObjectValue);
                            long rowEventId = cursor.getLong(eventIdIndex);
                            PendingFenceEntity entity = new PendingFenceEntity(triggerChainId,
                                    spatialObject, rowEventId);
                            ZoneInfoEntity zoneInfo = zoneInfos.get(cursor.getLong(eventIdIndex));
                            ArrayList<FenceEnteredWithRelationships> entered = fencesEntered.get(cursor.getLong(eventIdIndex));
                            // Falls back to an empty list when no entered-fence list was stored
                            // for this id, so the result never holds a null list.
                            ArrayList<FenceEnteredWithRelationships> enteredList = entered == null ? new ArrayList<>() : entered;
                            result = new PendingFenceWithRelationships(entity, zoneInfo, enteredList);
                        }
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * Inserts one fence-exited event and returns the rowid SQLite reports.
     */
    @Override
    public Object saveFenceExited(FenceExitedEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() {
                EventDao.this.database.beginTransaction();
                try {
                    long id = EventDao.this.eventFenceExitedInsertionAdapter.insertAndReturnId(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return id;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts device info in its own transaction and does not return the generated id.
     */
    @Override
    public Object saveDeviceInfo(DeviceInfoEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.deviceInfoInsertionAdapter.insert(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * A blocking insert, unlike the suspending savers: it runs on the caller's thread. Room's
     * beginTransaction rejects the main thread unless main-thread queries are allowed.
     */
    @Override
    public void saveAppState(AppStateEntity appState) {
        // Throws when called from a coroutine context inherited from a suspending withTransaction
        // block, where a blocking transaction is not allowed.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            appStateInsertionAdapter.insert(appState);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts zone info. A zoneId of 0 becomes a generated rowid, which is not returned.
     */
    @Override
    public Object saveZoneInfo(ZoneInfoEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.zoneInfoInsertionAdapter.insert(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes crossed fences by crossedFenceId in one transaction. Either all of the rows go, or
     * none do if a delete throws.
     */
    @Override
    public Object deleteCrossedFenceRecords(List entities, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.crossedFenceDeletionAdapter.handleMultiple(entities);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertPendingEvent(PendingEvent event, Continuation continuation) {
        // Runs EventStore's own insertPendingEvent inside one suspending Room transaction. Every
        // save it makes through this database therefore commits together or not at all.
        return RoomDatabaseKt.withTransaction(database, transactionContinuation -> super.insertPendingEvent(event, transactionContinuation), continuation);
    }

    /**
     * Appends crossed_fence rows to each triggerId's list and rebuilds the embedded
     * LocationDetails from the row's own columns.
     */
    private void loadCrossedFences(LongSparseArray<ArrayList<CrossedFenceEntity>> map) {
        if (map.isEmpty()) {
            return;
        }
        // SQLite allows at most 999 bound variables per query, so large maps are loaded in chunks.
        if (map.size() > 999) {
            LongSparseArray<ArrayList<CrossedFenceEntity>> chunk = new LongSparseArray<>(999);
            int size = map.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                // The chunk reuses the caller's lists, so no putAll is needed after each recursive
                // call.
                chunk.put(map.keyAt(index), map.valueAt(index));
                index++;
                if (++count == 999) {
                    loadCrossedFences(chunk);
                    chunk = new LongSparseArray<>(999);
                    count = 0;
                }
            }
            if (count > 0) {
                loadCrossedFences(chunk);
            }
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `correspondingTriggerId`,`fenceId`,`fenceName`,`crossTime`,`crossedFenceId`,`longitude`,`latitude`,`horizontalAccuracy`,`time`,`altitude`,`verticalAccuracy`,`bearing`,`speed` FROM `crossed_fence` WHERE `correspondingTriggerId` IN (");
        int size = map.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size);
        int argIndex = 1;
        for (int i = 0; i < map.size(); i++) {
            query.bindLong(argIndex, map.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingTriggerId");
            if (columnIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                ArrayList<CrossedFenceEntity> list = map.get(cursor.getLong(columnIndex));
                if (list != null) {
                    long correspondingTriggerId = cursor.getLong(0);
                    String fenceId = cursor.isNull(1) ? null : cursor.getString(1);
                    String fenceName = cursor.isNull(2) ? null : cursor.getString(2);
                    Long crossTimeValue = cursor.isNull(3) ? null : Long.valueOf(cursor.getLong(3));
                    Instant crossTime = instantConverter.toInstant(crossTimeValue);
                    // Columns 5 to 12 are read by position. Column 4, crossedFenceId, is skipped
                    // here and set separately after construction.
                    double longitude = cursor.getDouble(5);
                    double latitude = cursor.getDouble(6);
                    float horizontalAccuracy = cursor.getFloat(7);
                    Long timeValue = cursor.isNull(8) ? null : Long.valueOf(cursor.getLong(8));
                    Instant time = instantConverter.toInstant(timeValue);
                    Double altitude = cursor.isNull(9) ? null : Double.valueOf(cursor.getDouble(9));
                    Float verticalAccuracy = cursor.isNull(10) ? null : Float.valueOf(cursor.getFloat(10));
                    Float bearing = cursor.isNull(11) ? null : Float.valueOf(cursor.getFloat(11));
                    Float speed = cursor.isNull(12) ? null : Float.valueOf(cursor.getFloat(12));
                    // A LocationDetails is built for every row, so a crossed fence that was saved
                    // with no location reads back with one.
                    LocationDetails details = new LocationDetails(longitude, latitude, horizontalAccuracy, time,
                            altitude, verticalAccuracy, bearing, speed);
                    CrossedFenceEntity crossedFence = new CrossedFenceEntity(correspondingTriggerId, fenceId, fenceName,
                            crossTime, details);
                    crossedFence.setCrossedFenceId(cursor.getLong(4));
                    list.add(crossedFence);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns lifecycle events whose eventTime is strictly earlier than the given instant, each
     * paired with its app state.
     */
    @Override
    public Object getLifecycleEventsBefore(Instant instant, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM event_lifecycle WHERE eventTime < ?", 1);
        Long time = instantConverter.fromInstant(instant);
        // A null instant binds NULL, and eventTime < NULL is never true in SQL, so the result is
        // then an empty list.
        if (time == null) {
            query.bindNull(1);
        } else {
            query.bindLong(1, time);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<LifecycleEventWithRelationships>>() {
            @Override
            public List<LifecycleEventWithRelationships> call() {
                EventDao.this.database.beginTransaction();
                List<LifecycleEventWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        int eventTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventType");
                        int correspondingNotificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor,
                                "correspondingNotificationId");
                        int eventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventTime");
                        int localEventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localEventTime");
                        int triggerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerId");
                        LongSparseArray<AppStateEntity> appStates = new LongSparseArray<>();
                        // Collects every event's triggerId so that app states load in one batched
                        // select before the rows are built.
                        while (cursor.moveToNext()) {
                            appStates.put(cursor.getLong(triggerIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        EventDao.this.loadAppStates(appStates);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            String typeValue = cursor.isNull(eventTypeIndex) ? null : cursor.getString(eventTypeIndex);
                            TriggerEvent.Type type = EventDao.this.triggerTypeConverter.toTriggerType(typeValue);
                            long correspondingNotificationId = cursor.getLong(correspondingNotificationIdIndex);
                            Long eventTimeValue = cursor.isNull(eventTimeIndex) ? null
                                    : Long.valueOf(cursor.getLong(eventTimeIndex));
                            Instant eventTime = EventDao.this.instantConverter.toInstant(eventTimeValue);
                            String localEventTime = cursor.isNull(localEventTimeIndex) ? null
                                    : cursor.getString(localEventTimeIndex);
                            long triggerId = cursor.getLong(triggerIdIndex);
                            LifecycleEventEntity entity = new LifecycleEventEntity(type, correspondingNotificationId,
                                    eventTime, localEventTime, triggerId);
                            // Null when no app_state row has this triggerId as its
                            // correspondingTriggerId.
                            AppStateEntity appState = appStates.get(cursor.getLong(triggerIdIndex));
                            list.add(new LifecycleEventWithRelationships(entity, appState));
                        }
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Deletes the pending fence whose eventId matches the entity. Other fields of the entity are
     * not compared.
     */
    @Override
    public Object deletePendingFence(PendingFenceEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.pendingFenceDeletionAdapter.handle(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes a lifecycle notification by its generated notificationId in its own transaction.
     */
    @Override
    public Object deleteLifecycleNotification(LifecycleNotificationEventEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.lifecycleNotificationDeletionAdapter.handle(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes a trigger notification by notificationId. The entity must carry the id it was given
     * when saved or read.
     */
    @Override
    public Object deleteTriggerNotification(NotificationEventEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.notificationEventDeletionAdapter.handle(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes one zone info row by zoneId in its own transaction.
     */
    @Override
    public Object deleteZoneInfo(ZoneInfoEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.zoneInfoDeletionAdapter.handle(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes one app info row by appInfoId in its own transaction.
     */
    @Override
    public Object deleteAppInfo(AppInfoEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.appInfoDeletionAdapter.handle(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Looks up one notification by id together with all five of its relations. The result is null
     * when no row has that id.
     */
    @Override
    public Object getTriggerNotificationById(long notificationId, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity WHERE notificationId = ?",
                1);
        query.bindLong(1, notificationId);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<NotificationWithRelationships>() {
            @Override
            public NotificationWithRelationships call() throws IOException {
                EventDao.this.database.beginTransaction();
                NotificationWithRelationships result;
                try {
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        LongSparseArray<ZoneInfoEntity> zoneInfos = new LongSparseArray<>();
                        LongSparseArray<AppInfoEntity> appInfos = new LongSparseArray<>();
                        LongSparseArray<DeviceInfoEntity> deviceInfos = new LongSparseArray<>();
                        LongSparseArray<ArrayList<FenceEnteredWithRelationships>> fencesEntered = new LongSparseArray<>();
                        LongSparseArray<ArrayList<FenceExitedWithRelationships>> fencesExited = new LongSparseArray<>();
                        // At most one row matches a single id, yet the same key-collection loop as
                        // the bulk reader is used, so the relation loaders see exactly one key.
                        while (cursor.moveToNext()) {
                            zoneInfos.put(cursor.getLong(notificationIdIndex), null);
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            long enteredKey = cursor.getLong(notificationIdIndex);
                            if (fencesEntered.get(enteredKey) == null) {
                                fencesEntered.put(enteredKey, new ArrayList<>());
                            }
                            long exitedKey = cursor.getLong(notificationIdIndex);
                            if (fencesExited.get(exitedKey) == null) {
                                fencesExited.put(exitedKey, new ArrayList<>());
                            }
                        }
                        cursor.moveToPosition(-1);
                        EventDao.this.loadZoneInfo(zoneInfos);
                        EventDao.this.loadAppInfo(appInfos);
                        EventDao.this.loadDeviceInfo(deviceInfos);
                        EventDao.this.loadEventFencesEntered(fencesEntered);
                        EventDao.this.loadEventFencesExited(fencesExited);
                        // moveToFirst returns false when the id matched nothing, which leads to
                        // the null result below.
                        if (cursor.moveToFirst()) {
                            String triggerChainIdValue = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                            UUID triggerChainId = EventDao.this.uuidConverter.toUuid(triggerChainIdValue);
                            String typeValue = cursor.isNull(notificationTypeIndex) ? null
                                    : cursor.getString(notificationTypeIndex);
                            NotificationType type = EventDao.this.notificationTypeConverter.toNotificationType(typeValue);
                            String installRefValue = cursor.isNull(installRefIndex) ? null
                                    : cursor.getString(installRefIndex);
                            UUID installRef = EventDao.this.uuidConverter.toUuid(installRefValue);
                            String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                    : cursor.getString(projectIdIndex);
                            UUID projectId = EventDao.this.uuidConverter.toUuid(projectIdValue);
                            int retryCount = cursor.getInt(retryCountIndex);
                            Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
                                    : Long.valueOf(cursor.getLong(submissionTimeIndex));
                            Instant submissionTime = EventDao.this.instantConverter.toInstant(submissionTimeValue);
                            NotificationEventEntity entity = new NotificationEventEntity(triggerChainId, type,
                                    installRef, projectId, retryCount, submissionTime);
                            entity.setNotificationId(cursor.getLong(notificationIdIndex));
                            ZoneInfoEntity zoneInfo = zoneInfos.get(cursor.getLong(notificationIdIndex));
                            AppInfoEntity appInfo = appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = deviceInfos.get(cursor.getLong(notificationIdIndex));
                            ArrayList<FenceEnteredWithRelationships> entered = fencesEntered.get(cursor.getLong(notificationIdIndex));
                            ArrayList<FenceEnteredWithRelationships> enteredList = entered == null ? new ArrayList<>() : entered;
                            ArrayList<FenceExitedWithRelationships> exited = fencesExited.get(cursor.getLong(notificationIdIndex));
                            ArrayList<FenceExitedWithRelationships> exitedList = exited == null ? new ArrayList<>() : exited;
                            result = new NotificationWithRelationships(entity, zoneInfo, appInfo, deviceInfo, enteredList, exitedList);
                        } else {
                            // With no matching row the result is null. The transaction is still
                            // marked successful below.
                            result = null;
                        }
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * Deletes device info by deviceInfoId in its own transaction.
     */
    @Override
    public Object deleteDeviceInfo(DeviceInfoEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.deviceInfoDeletionAdapter.handle(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes a lifecycle event by triggerId. Its app state row is matched on appStateId, not
     * triggerId, so it is not touched by this statement.
     */
    @Override
    public Object deleteLifecycleEvent(LifecycleEventEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.eventLifecycleDeletionAdapter.handle(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes a list of app states by appStateId in one transaction, one statement per entity.
     */
    @Override
    public Object deleteAppStates(List entities, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.appStateDeletionAdapter.handleMultiple(entities);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes a single app state using the same adapter as the list version.
     */
    @Override
    public Object deleteAppState(AppStateEntity entity, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                EventDao.this.database.beginTransaction();
                try {
                    EventDao.this.appStateDeletionAdapter.handle(entity);
                    EventDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertNotification(EventNotification notification, Continuation continuation) {
        // Wraps EventStore's insertNotification in a suspending transaction, so its writes through
        // this database commit or roll back together.
        return RoomDatabaseKt.withTransaction(database, transactionContinuation -> super.insertNotification(notification, transactionContinuation), continuation);
    }

    /**
     * Looks up a lifecycle notification by the text form of lifecycleId. A null UUID binds NULL,
     * which matches no row, so the result is null.
     */
    @Override
    public Object getLifecycleNotificationByLifecycleId(UUID lifecycleId, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity WHERE lifecycleId = ?",
                1);
        String lifecycleIdValue = uuidConverter.fromUuid(lifecycleId);
        if (lifecycleIdValue == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, lifecycleIdValue);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<LifecycleNotificationWithRelationships>() {
            @Override
            public LifecycleNotificationWithRelationships call() throws IOException {
                EventDao.this.database.beginTransaction();
                LifecycleNotificationWithRelationships result = null;
                try {
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        LongSparseArray<AppInfoEntity> appInfos = new LongSparseArray<>();
                        LongSparseArray<DeviceInfoEntity> deviceInfos = new LongSparseArray<>();
                        LongSparseArray<LifecycleEventWithRelationships> lifecycleEvents = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            lifecycleEvents.put(cursor.getLong(notificationIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        EventDao.this.loadAppInfo(appInfos);
                        EventDao.this.loadDeviceInfo(deviceInfos);
                        EventDao.this.loadEventLifecycles(lifecycleEvents);
                        // Only the first matching row becomes the result, even though relations
                        // were loaded for every row the lookup returned.
                        if (cursor.moveToFirst()) {
                            String typeValue = cursor.isNull(notificationTypeIndex) ? null : cursor.getString(notificationTypeIndex);
                            NotificationType type = EventDao.this.notificationTypeConverter.toNotificationType(typeValue);
                            String installRefValue = cursor.isNull(installRefIndex) ? null
                                    : cursor.getString(installRefIndex);
                            UUID installRef = EventDao.this.uuidConverter.toUuid(installRefValue);
                            String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                    : cursor.getString(projectIdIndex);
                            UUID projectId = EventDao.this.uuidConverter.toUuid(projectIdValue);
                            int retryCount = cursor.getInt(retryCountIndex);
                            Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
                                    : Long.valueOf(cursor.getLong(submissionTimeIndex));
                            Instant submissionTime = EventDao.this.instantConverter.toInstant(submissionTimeValue);
                            String rowLifecycleIdValue = cursor.isNull(lifecycleIdIndex) ? null : cursor.getString(lifecycleIdIndex);
                            UUID rowLifecycleId = EventDao.this.uuidConverter.toUuid(rowLifecycleIdValue);
                            LifecycleNotificationEventEntity entity = new LifecycleNotificationEventEntity(type,
                                    installRef, projectId, retryCount, submissionTime, rowLifecycleId);
                            entity.setNotificationId(cursor.getLong(notificationIdIndex));
                            AppInfoEntity appInfo = appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = deviceInfos.get(cursor.getLong(notificationIdIndex));
                            LifecycleEventWithRelationships lifecycleEvent = lifecycleEvents.get(cursor.getLong(notificationIdIndex));
                            result = new LifecycleNotificationWithRelationships(entity, appInfo, deviceInfo, lifecycleEvent);
                        }
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * Returns entered-fence events whose eventTime is strictly before the instant, with their
     * locations, crossed fences and app state. A null instant binds NULL and yields an empty list.
     */
    @Override
    public Object getFenceEnteredBefore(Instant instant, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM event_fence_entered WHERE eventTime < ?", 1);
        Long time = instantConverter.fromInstant(instant);
        if (time == null) {
            query.bindNull(1);
        } else {
            query.bindLong(1, time);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<FenceEnteredWithRelationships>>() {
            @Override
            public List<FenceEnteredWithRelationships> call() {
                EventDao.this.database.beginTransaction();
                List<FenceEnteredWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        int correspondingNotificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "correspondingNotificationId");
                        int fenceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fenceId");
                        int fenceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fenceName");
                        int eventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventTime");
                        int localEventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localEventTime");
                        int triggerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerId");
                        LongSparseArray<ArrayList<LocationDetailsEntity>> locations = new LongSparseArray<>();
                        LongSparseArray<ArrayList<CrossedFenceEntity>> crossedFences = new LongSparseArray<>();
                        LongSparseArray<AppStateEntity> appStates = new LongSparseArray<>();
                        // Keys all three relation maps by triggerId, the value the child tables
                        // carry in correspondingTriggerId.
                        while (cursor.moveToNext()) {
                            long locationKey = cursor.getLong(triggerIdIndex);
                            if (locations.get(locationKey) == null) {
                                locations.put(locationKey, new ArrayList<>());
                            }
                            long crossedFenceKey = cursor.getLong(triggerIdIndex);
                            if (crossedFences.get(crossedFenceKey) == null) {
                                crossedFences.put(crossedFenceKey, new ArrayList<>());
                            }
                            appStates.put(cursor.getLong(triggerIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        // Each loader issues batched IN queries of at most 999 ids. For example,
                        // 1,500 events cost two selects per relation.
                        EventDao.this.loadLocations(locations);
                        EventDao.this.loadCrossedFences(crossedFences);
                        EventDao.this.loadAppStates(appStates);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            long correspondingNotificationId = cursor.getLong(correspondingNotificationIdIndex);
                            String fenceIdValue = cursor.isNull(fenceIdIndex) ? null
                                    : cursor.getString(fenceIdIndex);
                            UUID fenceId = EventDao.this.uuidConverter.toUuid(fenceIdValue);
                            String fenceName = cursor.isNull(fenceNameIndex) ? null
                                    : cursor.getString(fenceNameIndex);
                            Long eventTimeValue = cursor.isNull(eventTimeIndex) ? null
                                    : Long.valueOf(cursor.getLong(eventTimeIndex));
                            Instant eventTime = EventDao.this.instantConverter.toInstant(eventTimeValue);
                            String localEventTime = cursor.isNull(localEventTimeIndex) ? null
                                    : cursor.getString(localEventTimeIndex);
                            long triggerId = cursor.getLong(triggerIdIndex);
                            FenceEnteredEntity entity = new FenceEnteredEntity(correspondingNotificationId, fenceId,
                                    fenceName, eventTime, localEventTime, triggerId);
                            ArrayList<LocationDetailsEntity> entityLocations = locations.get(cursor.getLong(triggerIdIndex));
                            if (entityLocations == null) {
                                entityLocations = new ArrayList<>();
                            }
                            ArrayList<CrossedFenceEntity> entityCrossedFences = crossedFences.get(cursor.getLong(triggerIdIndex));
                            if (entityCrossedFences == null) {
                                entityCrossedFences = new ArrayList<>();
                            }
                            AppStateEntity appState = appStates.get(cursor.getLong(triggerIdIndex));
                            list.add(new FenceEnteredWithRelationships(entity, entityLocations, entityCrossedFences, appState));
                        }
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Matches both chain id and notification type. If several rows match, only the cursor's first
     * row is returned, although relations are loaded for all of them.
     */
    @Override
    public Object getTriggerNotificationByChain(UUID triggerChainId, NotificationType type, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity WHERE triggerChainId = ? AND notificationType = ?",
                2);
        String triggerChainIdValue = uuidConverter.fromUuid(triggerChainId);
        if (triggerChainIdValue == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, triggerChainIdValue);
        }
        // The type is written with the same converter the insert uses, so the comparison is
        // against identical text.
        String typeValue = notificationTypeConverter.fromNotificationType(type);
        if (typeValue == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, typeValue);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<NotificationWithRelationships>() {
            @Override
            public NotificationWithRelationships call() throws IOException {
                EventDao.this.database.beginTransaction();
                NotificationWithRelationships result;
                try {
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        LongSparseArray<ZoneInfoEntity> zoneInfos = new LongSparseArray<>();
                        LongSparseArray<AppInfoEntity> appInfos = new LongSparseArray<>();
                        LongSparseArray<DeviceInfoEntity> deviceInfos = new LongSparseArray<>();
                        LongSparseArray<ArrayList<FenceEnteredWithRelationships>> fencesEntered = new LongSparseArray<>();
                        LongSparseArray<ArrayList<FenceExitedWithRelationships>> fencesExited = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            zoneInfos.put(cursor.getLong(notificationIdIndex), null);
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            long enteredKey = cursor.getLong(notificationIdIndex);
                            if (fencesEntered.get(enteredKey) == null) {
                                fencesEntered.put(enteredKey, new ArrayList<>());
                            }
                            long exitedKey = cursor.getLong(notificationIdIndex);
                            if (fencesExited.get(exitedKey) == null) {
                                fencesExited.put(exitedKey, new ArrayList<>());
                            }
                        }
                        cursor.moveToPosition(-1);
                        EventDao.this.loadZoneInfo(zoneInfos);
                        EventDao.this.loadAppInfo(appInfos);
                        EventDao.this.loadDeviceInfo(deviceInfos);
                        EventDao.this.loadEventFencesEntered(fencesEntered);
                        EventDao.this.loadEventFencesExited(fencesExited);
                        // The matching row's own chain id and type are read back rather than
                        // reusing the parameters.
                        if (cursor.moveToFirst()) {
                            String rowTriggerChainIdValue = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                            UUID rowTriggerChainId = EventDao.this.uuidConverter.toUuid(rowTriggerChainIdValue);
                            String rowTypeValue = cursor.isNull(notificationTypeIndex) ? null
                                    : cursor.getString(notificationTypeIndex);
                            NotificationType rowType = EventDao.this.notificationTypeConverter.toNotificationType(rowTypeValue);
                            String installRefValue = cursor.isNull(installRefIndex) ? null
                                    : cursor.getString(installRefIndex);
                            UUID installRef = EventDao.this.uuidConverter.toUuid(installRefValue);
                            String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                    : cursor.getString(projectIdIndex);
                            UUID projectId = EventDao.this.uuidConverter.toUuid(projectIdValue);
                            int retryCount = cursor.getInt(retryCountIndex);
                            Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
                                    : Long.valueOf(cursor.getLong(submissionTimeIndex));
                            Instant submissionTime = EventDao.this.instantConverter.toInstant(submissionTimeValue);
                            NotificationEventEntity entity = new NotificationEventEntity(rowTriggerChainId,
                                    rowType, installRef, projectId, retryCount, submissionTime);
                            entity.setNotificationId(cursor.getLong(notificationIdIndex));
                            ZoneInfoEntity zoneInfo = zoneInfos.get(cursor.getLong(notificationIdIndex));
                            AppInfoEntity appInfo = appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = deviceInfos.get(cursor.getLong(notificationIdIndex));
                            ArrayList<FenceEnteredWithRelationships> entered = fencesEntered.get(cursor.getLong(notificationIdIndex));
                            ArrayList<FenceEnteredWithRelationships> enteredList = entered == null ? new ArrayList<>() : entered;
                            ArrayList<FenceExitedWithRelationships> exited = fencesExited.get(cursor.getLong(notificationIdIndex));
                            ArrayList<FenceExitedWithRelationships> exitedList = exited == null ? new ArrayList<>() : exited;
                            result = new NotificationWithRelationships(entity, zoneInfo, appInfo, deviceInfo, enteredList, exitedList);
                        } else {
                            result = null;
                        }
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * The blocking counterpart of the other "before" queries: it runs on the caller's thread and
     * returns the list directly.
     */
    @Override
    public List getFenceExitedBefore(Instant instant) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM event_fence_exited WHERE eventTime < ?", 1);
        Long time = instantConverter.fromInstant(instant);
        if (time == null) {
            query.bindNull(1);
        } else {
            query.bindLong(1, time);
        }
        // The same guard as saveAppState: calling it from inside a suspending withTransaction
        // context throws.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        List<FenceExitedWithRelationships> list;
        try {
            Cursor cursor = DBUtil.query(database, query, true, null);
            try {
                int correspondingNotificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "correspondingNotificationId");
                int fenceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fenceId");
                int fenceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fenceName");
                int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
                int distanceRequiredIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distanceRequired");
                int dwellTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dwellTime");
                int eventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventTime");
                int localEventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localEventTime");
                int triggerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerId");
                LongSparseArray<ArrayList<LocationDetailsEntity>> locations = new LongSparseArray<>();
                LongSparseArray<AppStateEntity> appStates = new LongSparseArray<>();
                // Collects each event's triggerId for its location list and app state, keeping the
                // first list if a triggerId repeats.
                while (cursor.moveToNext()) {
                    long key = cursor.getLong(triggerIdIndex);
                    if (locations.get(key) == null) {
                        locations.put(key, new ArrayList<>());
                    }
                    appStates.put(cursor.getLong(triggerIdIndex), null);
                }
                cursor.moveToPosition(-1);
                loadLocations(locations);
                loadAppStates(appStates);
                list = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    long correspondingNotificationId = cursor.getLong(correspondingNotificationIdIndex);
                    String fenceIdValue = cursor.isNull(fenceIdIndex) ? null : cursor.getString(fenceIdIndex);
                    UUID fenceId = uuidConverter.toUuid(fenceIdValue);
                    String fenceName = cursor.isNull(fenceNameIndex) ? null : cursor.getString(fenceNameIndex);
                    double distance = cursor.getDouble(distanceIndex);
                    double distanceRequired = cursor.getDouble(distanceRequiredIndex);
                    long dwellTime = cursor.getLong(dwellTimeIndex);
                    Long eventTimeValue = cursor.isNull(eventTimeIndex) ? null
                            : Long.valueOf(cursor.getLong(eventTimeIndex));
                    Instant eventTime = instantConverter.toInstant(eventTimeValue);
                    String localEventTime = cursor.isNull(localEventTimeIndex) ? null : cursor.getString(localEventTimeIndex);
                    long triggerId = cursor.getLong(triggerIdIndex);
                    FenceExitedEntity entity = new FenceExitedEntity(correspondingNotificationId, fenceId, fenceName,
                            distance, distanceRequired, dwellTime, eventTime, localEventTime, triggerId);
                    ArrayList<LocationDetailsEntity> entityLocations = locations.get(cursor.getLong(triggerIdIndex));
                    if (entityLocations == null) {
                        entityLocations = new ArrayList<>();
                    }
                    AppStateEntity appState = appStates.get(cursor.getLong(triggerIdIndex));
                    list.add(new FenceExitedWithRelationships(entity, entityLocations, appState));
                }
                // Marked successful only after the whole list is built. A failure rolls back and
                // releases the query through the finally blocks.
                database.setTransactionSuccessful();
            } finally {
                cursor.close();
                query.release();
            }
        } finally {
            database.endTransaction();
        }
        return list;
    }

    /**
     * Replaces each triggerId's null with the app_state row whose correspondingTriggerId equals
     * it. When a trigger has several rows, the last row read wins.
     */
    private void loadAppStates(LongSparseArray<AppStateEntity> map) {
        if (map.isEmpty()) {
            return;
        }
        // SQLite allows at most 999 bound variables per query, so large maps are loaded in chunks.
        if (map.size() > 999) {
            LongSparseArray<AppStateEntity> chunk = new LongSparseArray<>(999);
            int size = map.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                chunk.put(map.keyAt(index), null);
                index++;
                if (++count == 999) {
                    loadAppStates(chunk);
                    // Copies loaded app states back into the caller's map, replacing the null
                    // values the chunk began with.
                    map.putAll(chunk);
                    chunk = new LongSparseArray<>(999);
                    count = 0;
                }
            }
            if (count > 0) {
                loadAppStates(chunk);
                map.putAll(chunk);
            }
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `correspondingTriggerId`,`locationPermission`,`notificationPermission`,`batteryLevel`,`lastRuleUpdate`,`viewState`,`foregroundServiceEnabled`,`appStateId` FROM `app_state` WHERE `correspondingTriggerId` IN (");
        int size = map.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size);
        int argIndex = 1;
        for (int i = 0; i < map.size(); i++) {
            query.bindLong(argIndex, map.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingTriggerId");
            if (columnIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                long key = cursor.getLong(columnIndex);
                if (map.containsKey(key)) {
                    long correspondingTriggerId = cursor.getLong(0);
                    String locationPermissionValue = cursor.isNull(1) ? null : cursor.getString(1);
                    LocationPermission locationPermission = permissionConverter.toLocationPermission(locationPermissionValue);
                    // The notification permission text goes straight to stringToAuthorization,
                    // which throws on any text other than the two names that authorizationToString
                    // writes.
                    PermissionStatus notificationPermission = stringToAuthorization(cursor.getString(2));
                    int batteryLevel = cursor.getInt(3);
                    Long lastRuleUpdateValue = cursor.isNull(4) ? null : Long.valueOf(cursor.getLong(4));
                    Instant lastRuleUpdate = instantConverter.toInstant(lastRuleUpdateValue);
                    String viewStateValue = cursor.isNull(5) ? null : cursor.getString(5);
                    AppRunState viewState = viewStateConverter.toAppRunState(viewStateValue);
                    // Any non-zero value reads as true. The insert only ever writes 1 or 0.
                    boolean foregroundServiceEnabled = cursor.getInt(6) != 0;
                    AppStateEntity appState = new AppStateEntity(correspondingTriggerId, locationPermission,
                            notificationPermission, batteryLevel, lastRuleUpdate, viewState, foregroundServiceEnabled);
                    // The generated id is set so that deleteAppState and deleteAppStates can match
                    // this row.
                    appState.setAppStateId(cursor.getLong(7));
                    map.put(key, appState);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Takes the chain id as raw text rather than a UUID. The caller must pass it in the form the
     * uuid converter writes, or nothing matches and the result is null.
     */
    @Override
    public Object getPendingFenceByTriggerChain(String triggerChainId, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pending_fence WHERE triggerChainId = ?", 1);
        if (triggerChainId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, triggerChainId);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<PendingFenceWithRelationships>() {
            @Override
            public PendingFenceWithRelationships call() throws IOException {
                EventDao.this.database.beginTransaction();
                PendingFenceWithRelationships result = null;
                try {
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        LongSparseArray<ZoneInfoEntity> zoneInfos = new LongSparseArray<>();
                        LongSparseArray<ArrayList<FenceEnteredWithRelationships>> fencesEntered = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            zoneInfos.put(cursor.getLong(eventIdIndex), null);
                            long key = cursor.getLong(eventIdIndex);
                            if (fencesEntered.get(key) == null) {
                                fencesEntered.put(key, new ArrayList<>());
                            }
                        }
                        cursor.moveToPosition(-1);
                        EventDao.this.loadZoneInfo(zoneInfos);
                        EventDao.this.loadEventFencesEntered(fencesEntered);
                        // Returns the first matching pending fence with its zone info and entered
                        // fences, or null when none matches.
                        if (cursor.moveToFirst()) {
                            String triggerChainIdValue = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                            UUID rowTriggerChainId = EventDao.this.uuidConverter.toUuid(triggerChainIdValue);
                            String spatialObjectValue = cursor.isNull(spatialObjectIndex) ? null : cursor.getString(spatialObjectIndex);
                            ISpatialObject spatialObject = EventDao.this.spatialObjectConverter.toSpatialObject(spatialObjectValue);
                            long eventId = cursor.getLong(eventIdIndex);
                            PendingFenceEntity entity = new PendingFenceEntity(rowTriggerChainId,
                                    spatialObject, eventId);
                            ZoneInfoEntity zoneInfo = zoneInfos.get(cursor.getLong(eventIdIndex));
                            ArrayList<FenceEnteredWithRelationships> entered = fencesEntered.get(cursor.getLong(eventIdIndex));
                            ArrayList<FenceEnteredWithRelationships> enteredList = entered == null ? new ArrayList<>() : entered;
                            result = new PendingFenceWithRelationships(entity, zoneInfo, enteredList);
                        }
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * Looks up a lifecycle notification by its generated id together with app info, device info
     * and lifecycle event. The result is null when the id is absent.
     */
    @Override
    public Object getLifecycleNotificationById(long notificationId, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity WHERE notificationId = ?",
                1);
        query.bindLong(1, notificationId);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<LifecycleNotificationWithRelationships>() {
            @Override
            public LifecycleNotificationWithRelationships call() throws IOException {
                EventDao.this.database.beginTransaction();
                LifecycleNotificationWithRelationships result = null;
                try {
                    Cursor cursor = DBUtil.query(EventDao.this.database, query, true, null);
                    try {
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        LongSparseArray<AppInfoEntity> appInfos = new LongSparseArray<>();
                        LongSparseArray<DeviceInfoEntity> deviceInfos = new LongSparseArray<>();
                        LongSparseArray<LifecycleEventWithRelationships> lifecycleEvents = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            lifecycleEvents.put(cursor.getLong(notificationIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        EventDao.this.loadAppInfo(appInfos);
                        EventDao.this.loadDeviceInfo(deviceInfos);
                        EventDao.this.loadEventLifecycles(lifecycleEvents);
                        // One id matches at most one row, so moveToFirst either builds the result
                        // or leaves it null.
                        if (cursor.moveToFirst()) {
                            String typeValue = cursor.isNull(notificationTypeIndex) ? null : cursor.getString(notificationTypeIndex);
                            NotificationType type = EventDao.this.notificationTypeConverter.toNotificationType(typeValue);
                            String installRefValue = cursor.isNull(installRefIndex) ? null
                                    : cursor.getString(installRefIndex);
                            UUID installRef = EventDao.this.uuidConverter.toUuid(installRefValue);
                            String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                    : cursor.getString(projectIdIndex);
                            UUID projectId = EventDao.this.uuidConverter.toUuid(projectIdValue);
                            int retryCount = cursor.getInt(retryCountIndex);
                            Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
                                    : Long.valueOf(cursor.getLong(submissionTimeIndex));
                            Instant submissionTime = EventDao.this.instantConverter.toInstant(submissionTimeValue);
                            String lifecycleIdValue = cursor.isNull(lifecycleIdIndex) ? null : cursor.getString(lifecycleIdIndex);
                            UUID lifecycleId = EventDao.this.uuidConverter.toUuid(lifecycleIdValue);
                            LifecycleNotificationEventEntity entity = new LifecycleNotificationEventEntity(type, installRef,
                                    projectId, retryCount, submissionTime, lifecycleId);
                            entity.setNotificationId(cursor.getLong(notificationIdIndex));
                            AppInfoEntity appInfo = appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = deviceInfos.get(cursor.getLong(notificationIdIndex));
                            LifecycleEventWithRelationships lifecycleEvent = lifecycleEvents.get(cursor.getLong(notificationIdIndex));
                            result = new LifecycleNotificationWithRelationships(entity, appInfo, deviceInfo, lifecycleEvent);
                        }
                        EventDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    EventDao.this.database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * Uses the same filter as getTriggerNotificationByChain but returns the bare entity with no
     * relations. It opens no transaction, and the false flag routes it to Room's query dispatcher.
     */
    @Override
    public Object findTriggerNotification(UUID triggerChainId, NotificationType type, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity WHERE triggerChainId = ? AND notificationType = ?",
                2);
        String triggerChainIdValue = uuidConverter.fromUuid(triggerChainId);
        if (triggerChainIdValue == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, triggerChainIdValue);
        }
        String typeValue = notificationTypeConverter.fromNotificationType(type);
        if (typeValue == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, typeValue);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, false, signal, new Callable<NotificationEventEntity>() {
            @Override
            public NotificationEventEntity call() {
                NotificationEventEntity entity = null;
                // The cursor is read once with no relation loads, so copying is not requested.
                Cursor cursor = DBUtil.query(EventDao.this.database, query, false, null);
                try {
                    int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                    int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                    int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                    int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                    int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                    int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                    int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                    // Only the first match is returned. A null chain id or type binds NULL and
                    // matches nothing.
                    if (cursor.moveToFirst()) {
                        String rowTriggerChainIdValue = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                        UUID rowTriggerChainId = EventDao.this.uuidConverter.toUuid(rowTriggerChainIdValue);
                        String rowTypeValue = cursor.isNull(notificationTypeIndex) ? null : cursor.getString(notificationTypeIndex);
                        NotificationType rowType = EventDao.this.notificationTypeConverter.toNotificationType(rowTypeValue);
                        String installRefValue = cursor.isNull(installRefIndex) ? null : cursor.getString(installRefIndex);
                        UUID installRef = EventDao.this.uuidConverter.toUuid(installRefValue);
                        String projectIdValue = cursor.isNull(projectIdIndex) ? null : cursor.getString(projectIdIndex);
                        UUID projectId = EventDao.this.uuidConverter.toUuid(projectIdValue);
                        int retryCount = cursor.getInt(retryCountIndex);
                        Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
                                : Long.valueOf(cursor.getLong(submissionTimeIndex));
                        Instant submissionTime = EventDao.this.instantConverter.toInstant(submissionTimeValue);
                        entity = new NotificationEventEntity(rowTriggerChainId, rowType, installRef, projectId, retryCount, submissionTime);
                        entity.setNotificationId(cursor.getLong(notificationIdIndex));
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                return entity;
            }
        }, continuation);
    }

    /**
     * Returns the bare lifecycle notification for a lifecycleId with no relations, or null when
     * none matches. No transaction is opened.
     */
    @Override
    public Object findLifecycleNotification(UUID lifecycleId, Continuation continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity WHERE lifecycleId = ?",
                1);
        String lifecycleIdValue = uuidConverter.fromUuid(lifecycleId);
        if (lifecycleIdValue == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, lifecycleIdValue);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, false, signal, new Callable<LifecycleNotificationEventEntity>() {
            @Override
            public LifecycleNotificationEventEntity call() {
                LifecycleNotificationEventEntity entity = null;
                Cursor cursor = DBUtil.query(EventDao.this.database, query, false, null);
                try {
                    int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                    int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                    int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                    int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                    int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                    int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
                    int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                    // The row's own lifecycleId is read back rather than reusing the parameter.
                    if (cursor.moveToFirst()) {
                        String typeValue = cursor.isNull(notificationTypeIndex) ? null : cursor.getString(notificationTypeIndex);
                        NotificationType type = EventDao.this.notificationTypeConverter.toNotificationType(typeValue);
                        String installRefValue = cursor.isNull(installRefIndex) ? null : cursor.getString(installRefIndex);
                        UUID installRef = EventDao.this.uuidConverter.toUuid(installRefValue);
                        String projectIdValue = cursor.isNull(projectIdIndex) ? null : cursor.getString(projectIdIndex);
                        UUID projectId = EventDao.this.uuidConverter.toUuid(projectIdValue);
                        int retryCount = cursor.getInt(retryCountIndex);
                        Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
                                : Long.valueOf(cursor.getLong(submissionTimeIndex));
                        Instant submissionTime = EventDao.this.instantConverter.toInstant(submissionTimeValue);
                        String rowLifecycleIdValue = cursor.isNull(lifecycleIdIndex) ? null : cursor.getString(lifecycleIdIndex);
                        UUID rowLifecycleId = EventDao.this.uuidConverter.toUuid(rowLifecycleIdValue);
                        entity = new LifecycleNotificationEventEntity(type, installRef, projectId, retryCount, submissionTime, rowLifecycleId);
                        entity.setNotificationId(cursor.getLong(notificationIdIndex));
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                return entity;
            }
        }, continuation);
    }

    /**
     * Returns the shared immutable empty list from Collections. Adding to it throws
     * UnsupportedOperationException.
     */
    public static List emptyList() {
        return Collections.emptyList();
    }

    /**
     * Writes a PermissionStatus as its constant name. stringToAuthorization reverses the mapping,
     * so the two must change together.
     */
    private String authorizationToString(PermissionStatus status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case AUTHORIZED:
                return "AUTHORIZED";
            case DENIED:
                return "DENIED";
            // Any other enum constant throws rather than storing text that the reader could not
            // parse back.
            default:
                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + status);
        }
    }

    /**
     * Matches the stored text exactly, so case matters: "AUTHORIZED" maps back, while "authorized"
     * throws.
     */
    private PermissionStatus stringToAuthorization(String value) {
        if (value == null) {
            return null;
        }
        if (!value.equals("AUTHORIZED")) {
            if (!value.equals("DENIED")) {
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
            }
            return PermissionStatus.DENIED;
        }
        return PermissionStatus.AUTHORIZED;
    }

    /**
     * Replaces each notification id's null with its app_info row. When a notification has several
     * app_info rows, the last row read wins.
     */
    private void loadAppInfo(LongSparseArray<AppInfoEntity> map) throws IOException {
        if (map.isEmpty()) {
            return;
        }
        // SQLite allows at most 999 bound variables per query, so large maps are loaded in chunks.
        if (map.size() > 999) {
            LongSparseArray<AppInfoEntity> chunk = new LongSparseArray<>(999);
            int size = map.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                chunk.put(map.keyAt(index), null);
                index++;
                if (++count == 999) {
                    loadAppInfo(chunk);
                    // Copies the loaded entities back into the map. The chunk started with null
                    // values of its own.
                    map.putAll(chunk);
                    chunk = new LongSparseArray<>(999);
                    count = 0;
                }
            }
            if (count > 0) {
                loadAppInfo(chunk);
                map.putAll(chunk);
            }
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `correspondingNotificationId`,`customerApplicationId`,`appBuildVersion`,`customEventMetaData`,`minSdkVersion`,`compileSdkVersion`,`targetSdkVersion`,`sdkVersion`,`appInfoId` FROM `app_info` WHERE `correspondingNotificationId` IN (");
        int size = map.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size);
        int argIndex = 1;
        for (int i = 0; i < map.size(); i++) {
            query.bindLong(argIndex, map.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
            if (columnIndex == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                long key = cursor.getLong(columnIndex);
                if (map.containsKey(key)) {
                    long correspondingNotificationId = cursor.getLong(0);
                    String customerApplicationId = cursor.isNull(1) ? null : cursor.getString(1);
                    String appBuildVersion = cursor.isNull(2) ? null : cursor.getString(2);
                    String metaDataValue = cursor.isNull(3) ? null : cursor.getString(3);
                    // The metadata text is parsed back into a map by the converter that wrote it
                    // in the app info insert.
                    Map metaData = metadataConverter.toMetaData(metaDataValue);
                    String minSdkVersion = cursor.isNull(4) ? null : cursor.getString(4);
                    String compileSdkVersion = cursor.isNull(5) ? null : cursor.getString(5);
                    String targetSdkVersion = cursor.isNull(6) ? null : cursor.getString(6);
                    String sdkVersion = cursor.isNull(7) ? null : cursor.getString(7);
                    AppInfoEntity appInfo = new AppInfoEntity(correspondingNotificationId, customerApplicationId,
                            appBuildVersion, metaData, minSdkVersion, compileSdkVersion, targetSdkVersion, sdkVersion);
                    // The generated id is set so that deleteAppInfo can match this row later.
                    appInfo.setAppInfoId(cursor.getLong(8));
                    map.put(key, appInfo);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
