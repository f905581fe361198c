package au.com.melmeren.point.model

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * DateTimeFormatter is immutable, so one shared instance serves every call.
 */
private val localEventDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss" +
        ".SSS")

/**
 * The result uses the device's default zone, carries no offset and keeps only milliseconds.
 */
fun Instant.toLocalEventTimeString(): String =
    LocalDateTime.ofInstant(this, ZoneId.systemDefault()).format(localEventDateTimeFormatter)

/**
 * The same text for an event time passed as an argument, as the event constructors' defaults call it.
 */
@JvmName("localEventTimeStringOf")
fun toLocalEventTimeString(eventTime: Instant): String = eventTime.toLocalEventTimeString()
