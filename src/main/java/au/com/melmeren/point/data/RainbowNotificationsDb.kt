/*
 * Defines the Room database that holds the event store, kept as one lazily built process-wide
 * instance. getDatabase creates it under a lock and runs the SDK version check once, right after
 * creation. Upgrades go through the registered 1→2 migration, and any upgrade the migrations
 * cannot complete falls back to dropping and recreating the tables.
 */
package au.com.melmeren.point.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import au.com.melmeren.point.net.engine.DbResetScope

/**
 * Version 5 must match the schema version RainbowNotificationsDb_Impl opens. A schema change needs
 * a version bump, and a migration for it, or the data is wiped.
 */
@Database(entities = [EventStore::class], version = 5)
internal abstract class RainbowNotificationsDb : RoomDatabase() {

    abstract fun getEventStore(): EventStore

    /**
     * Uses the cached instance if one exists. Otherwise it goes through getDatabase, which builds
     * the database and runs the version check before the tables are cleared.
     */
    fun clearDatabase(context: Context){
        instance?.let{
            it.clearAllTables()
        } ?: run {
            getDatabase(context).clearAllTables()
        }
    }

    companion object {

        /**
         * Volatile so that the first, unlocked read in getDatabase sees an instance published by
         * another thread.
         */
        @Volatile
        private var instance: RainbowNotificationsDb? = null


        /**
         * SQLite cannot change a column's constraints in place. The table is therefore rebuilt:
         * create app_state2 with the new schema, copy the rows over, drop the old table and
         * rename. The steps must run in this order, or rows are lost or the rename clashes.
         */
        private val migration = object : Migration(1,2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                //create new table with correct schema
                database.execSQL(
                    "CREATE TABLE app_state2(correspondingTriggerId INTEGER NOT NULL, \n" +
                        "            locationPermission TEXT NOT NULL, batteryLevel INTEGER NOT NULL, lastRuleUpdate INTEGER, \n" +
                        "viewState TEXT NOT NULL, appStateId INTEGER NOT NULL, \n" +
                        "PRIMARY KEY (appStateId))"
                )
                //populate new table
                database.execSQL(
                    "INSERT INTO app_state2 (correspondingTriggerId, locationPermission, batteryLevel, lastRuleUpdate, viewState, appStateId) \n" +
                        "            SELECT correspondingTriggerId, locationPermission, batteryLevel, lastRuleUpdate, viewState, appStateId \n" +
                        "FROM app_state"
                )
                //delete table with old schema
                database.execSQL("""DROP TABLE app_state""")
                //rename new table to old name
                database.execSQL("""ALTER TABLE app_state2 RENAME TO app_state""")
            }

        }


        fun getDatabase(context: Context): RainbowNotificationsDb {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // that both saw null from building two databases.
            return instance ?: synchronized(this){
                instance ?: buildDatabase(context).also { db ->
                    instance = db
                    DbResetScope().checkSdkVersion(context, db)
                }
            }
        }

        private fun buildDatabase(context: Context) : RainbowNotificationsDb{
            return Room.databaseBuilder(
                context,
                RainbowNotificationsDb::class.java,
                "rainbow_notifications_db"
            )
                .addMigrations(migration)
                .fallbackToDestructiveMigration()
                .build()


        }
    }




}
