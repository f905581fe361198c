/*
 * Runs local-store maintenance on a coroutine scope whose context is only a Job, so each launch
 * names its own dispatcher. One path wipes every store when asked and reports the outcome on the
 * main thread. The other compares the stored SDK version with a fixed string and, on a mismatch,
 * clears the notification database and the MRT zones, recording the new version only after both
 * clears succeed.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.BDPersistenceError
import au.com.melmeren.point.data.RainbowNotificationsDb
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DbResetScope : CoroutineScope {
    override val coroutineContext: CoroutineContext = Job()

    /**
     * Clears every local store on IO, then calls receiver on the main thread with null. An
     * exception in any step stops the remaining steps and reaches the receiver as a
     * BDPersistenceError.
     */
    fun resetDatabase(context: Context, receiver: ResetResultReceiver) {
        launch(Dispatchers.IO) {
            val error = try {
                LocalDataStore.getInstance(context).clearDisabledZones()
                LocalDataStore.getInstance(context).clearMrtZones()
                RainbowNotificationsDb.getDatabase(context).clearDatabase(context)
                // This also cancels the pending unique remote config refresh work, not just the
                // cached file.
                RemoteConfigCache.clearCache(context)
                SdkPreferences.getInstance(context).reset()
                null
            } catch (e: Exception) {
                BDPersistenceError("Reset could not clear the stores: $e")
            }

            withContext(Dispatchers.Main) {
                receiver.onResetFinished(error)
            }
        }
    }

    internal fun checkSdkVersion(context: Context,
                        rainbowNotificationsDb: RainbowNotificationsDb) {
        launch(Dispatchers.IO) {
            val settings = SdkPreferences.getInstance(context)

            if (settings.sdkVersion != "16.1.0") {
                SessionLog.log("SdkVersion changed: " + settings.sdkVersion + " -> 16.1.0",
                    context, true, true)
                try {
                    rainbowNotificationsDb.clearDatabase(context)
                    LocalDataStore.getInstance(context).clearMrtZones()
                    // This runs only if both clears succeed, so a failed clear keeps the old
                    // version and the wipe is tried again on the next call.
                    settings.sdkVersion = "16.1.0"
                } catch (e: Exception) {
                    SessionLog.log("Error clearing db: " + e, context, true, true)
                }
            }
        }
    }
}
