/*
 * Keeps the latest remote config in memory and as a JSON file in the app's external files
 * directory, and schedules its next refresh through WorkManager. saveAndSchedule replaces the
 * memory copy, writes it to disk and enqueues one unique delayed worker. loadCached reads from
 * memory first, then from the file. clearCache undoes all three.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.PointUtils
import au.com.melmeren.point.background.RemoteConfigWorker
import java.io.File
import java.util.concurrent.TimeUnit

object RemoteConfigCache {

    private var cachedConfig: RemoteConfig? = null
    private var cacheFile: File? = null

    fun saveAndSchedule(remoteConfig: RemoteConfig, context: Context) {
        cachedConfig = remoteConfig
        persist(context)

        val oneTimeWorkRequest = OneTimeWorkRequest.Builder(RemoteConfigWorker::class.java)
            .setConstraints(PointUtils.networkConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .setInitialDelay(remoteConfig.remoteConfigUpdateInterval.toLong(), TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniqueWork("remote_config", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest)
    }

    private fun getCacheFile(context: Context): File {
        val dir = File("${context.getExternalFilesDir(null)}/")
        return File(dir, "RemoteConfig")
    }

    @JvmStatic
    fun loadCached(context: Context): RemoteConfig? {
        // Memory wins, so a config saved or loaded earlier in this process is never read from disk
        // again.
        cachedConfig?.let { return it }

        // Try the known cache file first
        val f = cacheFile
        if (f != null && f.exists()) {
            cachedConfig = JsonFiles.readJson(f, RemoteConfig::class.java)
            return cachedConfig
        }

        // Fall back to the default location on disk
        val diskFile = getCacheFile(context)
        if (!diskFile.exists()) return null
        cacheFile = diskFile
        cachedConfig = JsonFiles.readJson(diskFile, RemoteConfig::class.java)
        return cachedConfig
    }

    private fun persist(context: Context) {
        cacheFile = getCacheFile(context)
        JsonFiles.writeJson(cachedConfig, RemoteConfig::class.java, cacheFile!!)
    }

    fun clearCache(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("remote_config")
        cachedConfig = null
        // delete() returns a non-null Boolean whenever a file is recorded, so the fallback path
        // runs only when no file has been recorded in this process.
        cacheFile?.delete() ?: run {
            val file = getCacheFile(context)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    @JvmStatic
    fun getConfigOrDefault(): RemoteConfig {
        // Never null and never reads disk: without an in-memory config, callers get a
        // default-constructed RemoteConfig.
        return cachedConfig ?: RemoteConfig()
    }
}
