package au.com.melmeren.schedule.model.value

import java.io.Serializable

/**
 * A time of day, hours 0-23.
 */
data class TimeOfDay(val hours: Int = 0, val minutes: Int = 0, val seconds: Int = 0) : Serializable
