package au.com.melmeren.model

import com.squareup.moshi.JsonClass

/**
 * Represents the remote config.
 */
@JsonClass(generateAdapter = true)
data class RemoteConfig(
        val applicationLoggingEnabled: Boolean = false,
        val checkoutDistanceAccuracy: Double = 50.0,
        val checkoutTimeAccuracy: Double = 60.0,
        val enableAlarmClock: Boolean = false,
        val filteringEnabled: Boolean = false,
        val heartbeat: HeartBeatConfig = HeartBeatConfig(),
        val tempo: TempoConfig = TempoConfig(),
        val trackingOnGpsAccuracyThreshold: Double = 200.0,
        val triggeringOnGpsAccuracyThreshold: Double = 20.0,
        val triggeringOnWifiAccuracyThreshold: Double = 100.0,
        val useCaseType: UseCaseType = UseCaseType.DEFAULT,
        val remoteConfigUpdateInterval: Int = 86400
) {
    /** Distance to the nearest fence, in metres, beyond which the engine may rest longer. */
    val motionThreshold: Double get() = 200.0

    /** Upper bound, in metres, of the accuracy of a fine fix the engine accepts. */
    val starvationDistance: Double get() = 100.0

    /** The location update filter runs when filtering is enabled. */
    val isLocationStoreEnabled: Boolean get() = filteringEnabled

    /** Accuracy, in metres, expected of a low power fix. */
    val lowPowerAccuracy: Double get() = 50.0
}
