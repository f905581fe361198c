/*
 * Maps AppRunState values to strings and back.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.net.engine.AppRunState

internal class ViewStateConverter {
    /**
     * Throws IllegalArgumentException when value matches no constant name exactly.
     */
    fun toAppRunState(value: String) = enumValueOf<AppRunState>(value)

    fun fromAppRunState(viewState: AppRunState) = viewState.toString()
}
