/*
 * A Moshi-serialisable Tempo event payload. It carries the shared EventNotification fields plus a
 * triggerChainId. submissionTime defaults to Instant.now() at construction.
 */
package au.com.melmeren.point.net.engine.event

import com.squareup.moshi.JsonClass
import java.util.UUID
import org.threeten.bp.Instant

@JsonClass(generateAdapter = true)
data class TempoEventNotification(
    override val notificationType: NotificationType,
    override val appInfo: AppInfo,
    override val triggerEvents: List<TriggerEvent>,
    override val installRef: UUID,
    override val deviceInfo: DeviceInfo,
    override val projectId: UUID,
    override val submissionTime: Instant = Instant.now(),
    val triggerChainId: UUID
) : EventNotification
