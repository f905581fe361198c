package au.com.melmeren.point.data

import au.com.melmeren.point.net.engine.event.TriggerEvent
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

object StopReasonAdapter {

    /**
     * Matches the reason text that toJson writes. Any other string throws NoSuchElementException.
     */
    @FromJson
    fun fromJson(reason: String): TriggerEvent.TempoStopEvent.StopReason =
            TriggerEvent.TempoStopEvent.StopReason.values().first { it.reason == reason }

    /**
     * Writes the reason property, not the constant name.
     */
    @ToJson
    fun toJson(stopReason: TriggerEvent.TempoStopEvent.StopReason) = stopReason.reason

}
