package au.com.melmeren.point.net.engine

import android.content.Context

/**  A message sink that logs with the given context. */
internal class ContextMessageSink(private val context: Context) : Logger {
    /**
     * Forwards to SessionLog with the stored context, passing both flags in the order SessionLog takes them.
     */
    override fun log(message: String, toFile: Boolean, toConsole: Boolean) {
        SessionLog.log(message, context, toConsole, toFile)
    }
}
