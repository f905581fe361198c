package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * This constructor takes the context to allow the database to be
     * opened/created
     * @param context the Context within which to work
     * @param name of the database file
     * @param factory to use for creating cursor objects, or null for the default
     * @param version of the database
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * IF NOT EXISTS makes this safe to rerun, which onUpgrade relies on.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS table_bluedotid(bluedotid TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS table_datalog_cache(ROWID TEXT PRIMARY KEY,datalog TEXT,logtype INT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS table_disabled_zones(zone_id TEXT PRIMARY KEY)");

        db.execSQL("CREATE TABLE IF NOT EXISTS table_mrt_zones(zone_id TEXT PRIMARY KEY, time_crossed INTEGER)");
    }

    /**
     * Only creates missing tables. Existing tables and their rows are left unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
