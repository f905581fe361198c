package au.com.melmeren.point.data

import au.com.melmeren.point.net.engine.event.TriggerEvent
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

object StopReasonAdapter {

    /**
     * valueOf matches the enum constant name. Any other string throws IllegalArgumentException.
     */
    @FromJson
    fun fromJson(reason: String): TriggerEvent.TempoStopEvent.StopReason =
            TriggerEvent.TempoStopEvent.StopReason.valueOf(reason)

    /**
     * Writes the reason property, not the constant name.
     */
    @ToJson
    fun toJson(stopReason: TriggerEvent.TempoStopEvent.StopReason) = stopReason.reason

}
