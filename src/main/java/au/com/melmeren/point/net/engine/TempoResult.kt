/*
 * True only for a TEMPO_UPDATE event whose send failed with error code "404"; everything else
 * gives false.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.point.data.SendResult
import au.com.melmeren.point.net.engine.event.TriggerEvent

internal fun isTempoNotFound(result: SendResult, eventType: TriggerEvent.Type) =
    eventType == TriggerEvent.Type.TEMPO_UPDATE &&
            result is SendResult.Error &&
            result.code == "404"
