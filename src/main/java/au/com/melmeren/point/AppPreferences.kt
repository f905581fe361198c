/*
 * Stores no preferences. Each reported error goes straight to PointUtils.broadcastError with the
 * given context.
 */
package au.com.melmeren.point

import android.content.Context
import au.com.melmeren.point.net.engine.BDError

/**
 * Reports a background job's errors through the SDK's error broadcast.
 */
class AppPreferences(private val context: Context) : ServiceErrorReporter {
    override fun reportServiceError(error: BDError) {
        PointUtils.broadcastError(error, context)
    }
}
