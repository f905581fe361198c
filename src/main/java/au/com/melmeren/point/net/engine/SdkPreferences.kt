/*
 * Holds SDK settings, the saved rule set and the last location in one private SharedPreferences
 * file, reached through a process-wide singleton. Construction first copies any entries found in
 * the device-protected copy of that file into the normal one and then empties the device-protected
 * copy. Zone and rules callbacks write URLs and rules straight into the file, and the getters read
 * them back with fixed defaults. Every write uses apply, so it is queued to disk asynchronously
 * after the in-memory values change.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import au.com.melmeren.point.background.RulesProvider
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import java.net.URL

class SdkPreferences private constructor(context: Context) : ZoneListener, RulesProvider {
    private val prefs: SharedPreferences = context.getSharedPreferences("bdprefs", Context.MODE_PRIVATE)

    /**
     * isDeviceProtectedStorage and createDeviceProtectedStorageContext are Android API 24 calls; a
     * context that is already device-protected is used as it is.
     */
    init {
        var deviceProtectedContext: Context = context
        if (!context.isDeviceProtectedStorage) {
            deviceProtectedContext = context.createDeviceProtectedStorageContext()
        }

        // We need a device protected storage context to read old SdkPreferences, and migrate them if necessary
        val deviceProtectedSharedPrefs = deviceProtectedContext.getSharedPreferences("bdprefs", Context.MODE_PRIVATE)

        val oldPrefs = deviceProtectedSharedPrefs.all
        // Migration runs only when the old file holds at least one entry, and that file is cleared
        // afterwards so a later start finds it empty and skips this.
        if (oldPrefs.isNotEmpty()) {
            migratePreferences(deviceProtectedSharedPrefs, prefs)

            // Clear the old device-protected shared prefs, once they are migrated
            deviceProtectedSharedPrefs.edit().clear().apply()
        }
    }

    fun reset() {
        // Reset everything, except SDK version
        val version = sdkVersion
        prefs.edit().clear().apply()

        if (version != null) {
            sdkVersion = version
        }
    }

    override fun onNotificationUrlChanged(notificationUrl: String) {
        prefs.edit().putString("BDNotificationUrl", notificationUrl).apply()
    }

    override fun onConfigUrlChanged(remoteConfigUrl: String) {
        prefs.edit().putString("BDConfigUrl", remoteConfigUrl).apply()
    }

    fun setApiKey(api: String) {
        // Storing a new key also sets IsBDAuthenticated to false in the same edit.
        prefs.edit()
            .putString("BDAPIKey", api)
            .putBoolean("IsBDAuthenticated", false)
            .apply()
    }

    fun setGlobalConfigUrl(url: String) {
        prefs.edit().putString("BDGlobalConfigUrl", url).apply()
    }

    /**
     * A stored string that is not a valid URL makes the URL constructor throw
     * MalformedURLException from this getter.
     */
    val configUrl: URL? get() = prefs.getString("BDConfigUrl", null)?.let { URL(it) }

    val globalConfigUrl: String
        get() = prefs.getString("BDGlobalConfigUrl", null) ?: "https://globalconfig.sdk.example/"


    val lastLocation: LocationUpdate get() {
        return LocationUpdate(
            prefs.getLong("timestamp", 0),
            prefs.getString("latitude", "0")!!.toDouble(),
            prefs.getString("longitude", "0")!!.toDouble(),
            prefs.getString("accuracy", "0")!!.toFloat(),
            prefs.getString("provider", "network")
        )
    }

    /**
     * Defaults to 500 when never stored.
     */
    val maximumPageNumber: Int get() = prefs.getInt("BDMaximumPageNumber", 500)

    val notificationUrl: String? get() = prefs.getString("BDNotificationUrl", null)

    val apiKey: String? get() = prefs.getString("BDAPIKey", null)

    var sdkVersion: String?
        get() = prefs.getString("BDSDKVersion", null)
        set(version) {
            prefs.edit().putString("BDSDKVersion", version).apply()
        }

    val services: Set<String>? get() = prefs.getStringSet("Services", null)

    val pointUrl: String? get() = prefs.getString("BDUrl", null)

    /**
     * Returns the currently stored rules, or null if no rules currently stored
     */
    override fun getRulesWithExpiry(): RulesProvider.RulesWithExpiry? {
        val rulesString = prefs.getString("ruleset", null)
        return if (rulesString != null) {
            // An expiry of 0 is returned when rules exist but no expiry was stored.
            val expirySeconds = prefs.getLong("ruleset_expiry", 0)
            RulesProvider.RulesWithExpiry(rulesString, expirySeconds)
        } else {
            null
        }
    }

    override fun onPointApiUrlChanged(pointUrl: String) {
        prefs.edit().putString("BDUrl", pointUrl).apply()
    }

    private fun migratePreferences(source: SharedPreferences, target: SharedPreferences) {
        val targetEdit = target.edit()
        val sourcePrefs = source.all
        for (oldEntry in sourcePrefs) {
            // Null values are skipped; each remaining value is copied with the putter matching its
            // runtime type, and unknown types are only logged. SharedPreferences stores only
            // string sets, so the unchecked Set cast holds for its entries.
            if (null == oldEntry.value) continue
            val key = oldEntry.key
            when (val value = oldEntry.value) {
                is String -> targetEdit.putString(key, value)
                is Set<*> -> targetEdit.putStringSet(key, value as Set<String>)
                is Int -> targetEdit.putInt(key, value)
                is Long -> targetEdit.putLong(key, value)
                is Float -> targetEdit.putFloat(key, value)
                is Boolean -> targetEdit.putBoolean(key, value)
                else -> Log.v("SharedPreferencesHelper", "Unknown value type: $value")
            }
        }
        // One apply commits every copied entry together.
        targetEdit.apply()
    }

    fun saveLastLocation(bdLocationUpdate: LocationUpdate) {
        val editor = prefs.edit()

        // Coordinates and accuracy are stored as strings and parsed back by lastLocation; all five
        // keys go out in the single apply below.
        editor.putString("latitude", bdLocationUpdate.point.latitude.toString())
        editor.putString("longitude", bdLocationUpdate.point.longitude.toString())
        editor.putLong("timestamp", bdLocationUpdate.time)
        editor.putString("provider", bdLocationUpdate.provider)
        editor.putString("accuracy", bdLocationUpdate.accuracy.toString())
        editor.apply()
    }

    override fun storeRules(rulesString: String, expirySeconds: Long) {
        val editor = prefs.edit()
        // Rules and their expiry are written in one edit so getRulesWithExpiry sees both;
        // clearRules removes the same two keys.
        editor.putString("ruleset", rulesString)
        editor.putLong("ruleset_expiry", expirySeconds)
        editor.apply()
    }

    override fun clearRules() {
        val editor = prefs.edit()
        editor.remove("ruleset")
        editor.remove("ruleset_expiry")
        editor.apply()
    }

    companion object {
        @Volatile
        private var instance: SdkPreferences? = null

        /**
         * Note: This class is a singleton where it's safe for it to live in memory from application start to end
         * since it's only dependency is the application context.
         * SdkPreferences.getInstance(activity.applicationContext)
         * @param context Use Application context.
         * @return An instance of [SdkPreferences] with the provided context
         */
        @JvmStatic
        fun getInstance(context: Context): SdkPreferences = instance ?: synchronized(this) {
            // Double-checked locking: the @Volatile field is re-read inside the lock so only one
            // instance is built; the first caller's context is kept and later contexts are
            // ignored.
            instance ?: SdkPreferences(context).also { instance = it }
        }
    }

}
