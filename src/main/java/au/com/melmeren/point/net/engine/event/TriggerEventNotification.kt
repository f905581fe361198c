/*
 * Holds one notification of trigger events, with the shared EventNotification fields plus the
 * trigger chain, zone and retry count, serialized to and from JSON through Moshi.
 */
package au.com.melmeren.point.net.engine.event

import com.squareup.moshi.JsonClass
import java.util.UUID
import org.threeten.bp.Instant

/**
 * Moshi generates this class's adapter, and submissionTime defaults to the current instant when it
 * is omitted.
 */
@JsonClass(generateAdapter = true)
data class TriggerEventNotification(
    override val notificationType: NotificationType,

    override val appInfo: AppInfo,

    override val triggerEvents: List<TriggerEvent>,

    override val installRef: UUID,

    override val projectId: UUID,

    override val deviceInfo: DeviceInfo,

    override val submissionTime: Instant = Instant.now(),

    val triggerChainId: UUID,

    val zoneInfo: NotificationZoneInfo,

    val retryCount: Int

) : EventNotification
