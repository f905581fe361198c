/*
 * Logs a message, by default to both a file and the console.
 */
package au.com.melmeren.point.net.engine

interface Logger {
    fun log(message: String, toFile: Boolean = true, toConsole: Boolean = true)
}
