/*
 * Maps NotificationType values to strings and back.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.net.engine.event.NotificationType

internal class NotificationTypeConverter {
    /**
     * Throws IllegalArgumentException when value matches no constant name exactly.
     */
    fun toNotificationType(value: String) = enumValueOf<NotificationType>(value)

    fun fromNotificationType(type: NotificationType) = type.toString()
}
