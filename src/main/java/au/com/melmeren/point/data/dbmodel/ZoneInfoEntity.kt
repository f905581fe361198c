/*
 * Stores a notification's zone info together with the id of the notification it belongs to, and
 * converts it to and from NotificationZoneInfo.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.net.engine.event.NotificationZoneInfo
import java.util.UUID

internal  data class ZoneInfoEntity(

    val correspondingNotificationId: Long,

    val id : UUID,

    val name: String,

    val customData: Map<String, String>
){

    /**
     * zoneId is declared in the class body, so equals, hashCode, copy and toString ignore it. It
     * starts at 0.
     */
    var zoneId: Long = 0

    /**
     * correspondingNotificationId and zoneId are dropped here. Only id, name and
     * customData are carried over.
     */
    fun toNotificationZoneInfo(): NotificationZoneInfo {
        return NotificationZoneInfo(id, name, customData)
    }

    /**
     * Copies id, name and customData from the given zone info, and zoneId stays 0.
     */
    constructor(correspondingNotificationId: Long,
                zoneInfo: NotificationZoneInfo) : this(
            correspondingNotificationId = correspondingNotificationId,
            id = zoneInfo.id,
            name = zoneInfo.name,
            customData = zoneInfo.customData
    )
}
