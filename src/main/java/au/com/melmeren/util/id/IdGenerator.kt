/*
 * Produces a random UUID string on each call.
 */
package au.com.melmeren.util.id

import java.util.UUID

/**
 * Makes a fresh unique id on each call.
 */
class IdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
