/*
 * Process-wide store over the SQLite file "bluedot.db", built by DatabaseHelper. It keeps a device
 * id, a set of disabled zone ids, and zone ids mapped to crossing times. If opening the database
 * fails, the failure is broadcast in-process and database stays null. Every later call then
 * degrades to a no-op or an empty, zero or null result instead of throwing. Id and disabled-zone
 * methods serialize on a private lock, and several write failures are swallowed silently.
 */
package au.com.melmeren.point.net.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.melmeren.point.BDPersistenceError;
import au.com.melmeren.point.DiskFullError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class LocalDataStore {
    static LocalDataStore instance = null;
    /**
     * Monitor guarding database access in the id and disabled-zone methods; Java monitors are
     * reentrant, so addDisabledZone can call isZoneDisabled while holding it.
     */
    private final Object lock = new Object();
    private SQLiteDatabase database;

    private LocalDataStore(Context context) {
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(
                    context,
                    "bluedot.db",
                    null,
                    DatabaseSchema.VERSION
            );
            // Opening here runs DatabaseHelper.onCreate or onUpgrade when needed; write-ahead
            // logging lets reads proceed alongside a write.
            this.database = databaseHelper.getWritableDatabase();
            if (this.database != null) {
                this.database.enableWriteAheadLogging();
            }
        } catch (SQLiteFullException ex) {
            this.broadcastError(context, new DiskFullError(), "bluedot_point_service_error");
        } catch (Exception ex) {
            this.broadcastError(context, new BDPersistenceError("Unable to create data manager: " + ex.getLocalizedMessage(), true), "bluedot_point_service_error");
        }
    }

    /**
     * Creation is guarded by the class lock, so concurrent first calls build only one store; the
     * context matters only on that first call.
     */
    public static LocalDataStore getInstance(Context context) {
        synchronized (LocalDataStore.class) {
            if (instance == null) {
                instance = new LocalDataStore(context);
            }
            return instance;
        }
    }

    /**
     * Sends the error under the "bluedot_error" extra through LocalBroadcastManager, so only
     * receivers registered in this process see it.
     */
    public void broadcastError(Context context, BDError error, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("bluedot_error", error);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void saveBluedotId(String bluedotId) {
        synchronized (this.lock) {
            ContentValues values = new ContentValues();
            values.put("bluedotid", bluedotId);
            try {
                if (this.database != null && this.database.isOpen()) {
                    // table_bluedotid has no key, so each save adds another row rather than
                    // replacing the previous id; any insert error is ignored.
                    this.database.insert("table_bluedotid", null, values);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the id from the first row the query yields. It returns null when the database is
     * missing, the table is empty, or the query throws; the cursor is closed in every case.
     */
    public String getBluedotId() {
        Cursor cursor = null;
        synchronized (this.lock) {
            String bluedotId = null;
            try {
                if (this.database != null) {
                    cursor = this.database.rawQuery("SELECT * FROM table_bluedotid", null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        bluedotId = cursor.getString(cursor.getColumnIndex("bluedotid"));
                    }
                }
                return bluedotId;
            } catch (Exception e) {
                return bluedotId;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Adding an id that is already present does nothing. A failed insert throws EngineException,
     * but a missing or closed database returns silently.
     */
    void addDisabledZone(String zoneId) throws EngineException {
        synchronized (this.lock) {
            // If it already exists, do nothing
            if (isZoneDisabled(zoneId)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("zone_id", zoneId);
            if (this.database != null && this.database.isOpen()) {
                int lastWriteResult = (int) this.database.insert("table_disabled_zones", null, values);
                if (lastWriteResult == -1) {
                    throw new EngineException("Unable to store data");
                }
            }
        }
    }

    int removeDisabledZone(String zoneId) {
        synchronized (this.lock) {
            int rowsDeleted = 0;
            try {
                if (this.database != null && this.database.isOpen()) {
                    // The id is passed as a bound argument rather than spliced into the SQL; the
                    // result is the number of rows removed, 0 on absence or error.
                    rowsDeleted = this.database.delete("table_disabled_zones", "zone_id = ?", new String[]{zoneId});
                }

            } catch (Exception e) {
            }
            return rowsDeleted;
        }
    }

    int clearDisabledZones() {
        synchronized (this.lock) {
            int rowsDeleted = 0;
            try {
                if (this.database != null && this.database.isOpen()) {
                    rowsDeleted = this.database.delete("table_disabled_zones", null, null);
                }

            } catch (Exception e) {
            }
            return rowsDeleted;
        }
    }

    /**
     * Returns zone id strings in cursor order; it returns an empty list when the table is empty,
     * the database is missing, or reading fails.
     */
    ArrayList getDisabledZones() {
        synchronized (this.lock) {
            ArrayList<String> disabledZones = new ArrayList<String>();
            Cursor cursor = null;
            try {
                if (this.database != null) {
                    cursor = this.database.rawQuery("SELECT * FROM table_disabled_zones", null);
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            disabledZones.add(cursor.getString(cursor.getColumnIndex("zone_id")));
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception ex) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return disabledZones;
        }
    }

    /**
     * Maps zone_id to time_crossed in cursor order via LinkedHashMap. If reading fails partway,
     * the rows read so far are still returned.
     */
    Map getMrtZones() {
        Map<String, Long> mrtZones = new LinkedHashMap();
        Cursor cursor = null;
        try {
            if (this.database != null) {
                cursor = this.database.rawQuery("SELECT * FROM table_mrt_zones", null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        mrtZones.put(cursor.getString(cursor.getColumnIndex("zone_id")), cursor.getLong(cursor.getColumnIndex("time_crossed")));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mrtZones;
    }

    void saveMrtZone(String zoneId, long timeCrossed) throws EngineException {
        ContentValues values = new ContentValues();
        values.put("zone_id", zoneId);
        values.put("time_crossed", timeCrossed);
        if (this.database != null && this.database.isOpen()) {
            // replace performs insert-or-replace, and zone_id is the primary key, so saving an
            // existing zone overwrites its time_crossed; -1 signals failure.
            int lastWriteResult = (int) this.database.replace("table_mrt_zones", null, values);
            if (lastWriteResult == -1) {
                throw new EngineException("Unable to store mrt data");
            }
        }
    }

    int removeMrtZone(String zoneId) {
        int rowsDeleted = 0;
        try {
            if (this.database != null && this.database.isOpen()) {
                rowsDeleted = this.database.delete("table_mrt_zones", "zone_id = ?", new String[]{zoneId});
            }

        } catch (Exception e) {
        }
        return rowsDeleted;
    }

    /**
     * Returns the number of rows deleted, or 0 when the database is unavailable or the delete
     * throws.
     */
    int clearMrtZones() {
        try {
            if (this.database != null && this.database.isOpen()) {
                return this.database.delete("table_mrt_zones", null, null);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    boolean isZoneDisabled(String zoneId) {
        synchronized (this.lock) {
            boolean result = false;
            Cursor cursor = null;
            try {
                // With a null database this call throws; the exception is caught and the zone is
                // reported as not disabled.
                cursor = database.rawQuery("SELECT * FROM table_disabled_zones WHERE zone_id=?", new String[]{zoneId});
                if (cursor != null && cursor.getCount() > 0) {
                    result = true;
                }

            } catch (Exception ex) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return result;
        }
    }
}
