/*
 * Implemented by AppPreferences, which forwards each error as a broadcast.
 */
package au.com.melmeren.point

import au.com.melmeren.point.net.engine.BDError

/**
 * Receives the errors a background job reports for the app.
 */
interface ServiceErrorReporter {
    fun reportServiceError(error: BDError)
}
