/*
 * A fun interface, so a Kotlin lambda converts to it directly.
 */
package au.com.melmeren.point

/** An action without arguments or result, run once some work is done. */
fun interface Procedure {
    fun invoke()
}
