/*
 * Compares two dates to the second in the default time zone and returns Calendar.compareTo's sign.
 */
package au.com.melmeren.lang;

import java.util.Calendar;
import java.util.Date;

public abstract class DateUtils {
    public static int compareIgnoringMillis(Date date, Date date2) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar.setTime(date);
        calendar2.setTime(date2);
        // Milliseconds are cleared, so 10:00:00.100 and 10:00:00.900 compare as 0.
        calendar.clear(Calendar.MILLISECOND);
        calendar2.clear(Calendar.MILLISECOND);
        return calendar.compareTo(calendar2);
    }
}
