/*
 * A null-tolerant hash that hands cycle handling to CyclicHash and uses each object's own
 * hashCode.
 */
package au.com.melmeren.util

import au.com.melmeren.lang.CyclicHash

object HashUtil {
    /**
     * Hash of [value] that stops on cycles (see [CyclicHash]); null hashes to 0.
     */
    @JvmStatic
    fun hashCodeOf(value: Any?): Int {
        if (value == null) return 0
        return object : CyclicHash(value) {
            override fun computeHash(obj: Any): Int = obj.hashCode()
        }.safeHash()
    }
}
