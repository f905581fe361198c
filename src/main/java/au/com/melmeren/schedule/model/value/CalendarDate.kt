package au.com.melmeren.schedule.model.value

import java.io.Serializable
import java.util.Calendar

/**
 * A calendar date with a 1-based month; the no-argument form is today.
 */
data class CalendarDate(
    val year: Int = Calendar.getInstance()[Calendar.YEAR],
    val month: Int = Calendar.getInstance()[Calendar.MONTH] + 1,
    val day: Int = Calendar.getInstance()[Calendar.DAY_OF_MONTH]
) : Serializable
