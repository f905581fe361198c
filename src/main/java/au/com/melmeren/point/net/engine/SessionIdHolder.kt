/*
 * Holds a random UUID string created once per process, on first access.
 */
package au.com.melmeren.point.net.engine

import java.util.UUID

object SessionIdHolder {
    val sessionId: String = UUID.randomUUID().toString()
}
