/*
 * Stores an AppState against a trigger through correspondingTriggerId and converts it back. The
 * secondary constructor reads six state fields from an AppState and toAppState writes the same six
 * out, so changing AppState means changing both.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.net.engine.AppRunState
import au.com.melmeren.point.net.engine.AppState
import au.com.melmeren.point.net.engine.LocationPermission
import au.com.melmeren.point.net.engine.PermissionStatus

import org.threeten.bp.Instant

internal data class AppStateEntity(
    val correspondingTriggerId: Long,
    val locationPermission: LocationPermission,
    val notificationPermission: PermissionStatus,
    val batteryLevel: Int,
    val lastRuleUpdate: Instant?,
    val viewState: AppRunState,
    val foregroundServiceEnabled: Boolean
) {
    /**
     * As a body property it is excluded from data-class equality and copy. It holds 0 until set,
     * so two entities that differ only here compare equal.
     */
    var appStateId : Long = 0

    constructor(
        correspondingTriggerId: Long,
        appState: AppState
    ) : this(
        correspondingTriggerId,
        appState.locationPermission,
        appState.notificationPermission,
        appState.batteryLevel,
        appState.lastRuleUpdate,
        appState.viewState,
        appState.foregroundServiceEnabled
    )

    /**
     * lastRuleUpdate passes through unchanged, null included. The trigger link and appStateId are
     * not carried into the AppState.
     */
    fun toAppState() = AppState(
        locationPermission = locationPermission,
        notificationPermission = notificationPermission,
        batteryLevel = batteryLevel,
        lastRuleUpdate = lastRuleUpdate,
        viewState = viewState,
        foregroundServiceEnabled = foregroundServiceEnabled
    )
}
