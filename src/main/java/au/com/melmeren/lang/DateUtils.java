package au.com.melmeren.lang;

import java.util.Calendar;
import java.util.Date;

public abstract class DateUtils {
    public static int compareIgnoringMillis(Date date, Date date2) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar.setTime(date);
        calendar2.setTime(date2);
        // Field 14 is Calendar.MILLISECOND, so 10:00:00.100 and 10:00:00.900 compare as 0.
        calendar.clear(14);
        calendar2.clear(14);
        return calendar.compareTo(calendar2);
    }
}
