/*
 * Works out the earliest future moment at which the set of active fences may change, from the date
 * and time-of-day ranges in each rule's filter and from zone expiry times. Both sources come from
 * GeoRuleEngine, and the result is kept in fenceChangeTimestamp. That field uses two sentinels:
 * Long.MAX_VALUE means not yet evaluated, and Long.MAX_VALUE - 1 means no change is expected.
 * Callers poll isFencesSetChangeTimestampExpired, which re-evaluates whenever it reports true. The
 * tracker is a process-wide singleton bound to the application context.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.ruleEngine.model.filter.Filter;
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter;
import au.com.melmeren.ruleEngine.model.rule.Rule;
import au.com.melmeren.schedule.model.range.CalendarDateRange;
import au.com.melmeren.schedule.model.range.TimeOfDayRange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class FenceChangeTracker {

    /**
     * Shared singleton, created lazily by getInstance and dropped by clearInstance.
     */
    private static FenceChangeTracker instance;
    private long fenceChangeTimestamp;
    private Context context;

    private FenceChangeTracker(Context context) {
        // Starts in the "not evaluated" state, so the first expiry check reports true and triggers
        // an evaluation.
        fenceChangeTimestamp = Long.MAX_VALUE;
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * Only the context passed on the first call is kept; contexts passed on later calls are
     * ignored while an instance exists.
     */
    static FenceChangeTracker getInstance(Context context) {
        if (instance == null) {
            instance = new FenceChangeTracker(context);
        }
        return instance;
    }

    /**
     * Clears the static reference, so the next getInstance builds a fresh tracker in the "not
     * evaluated" state.
     */
    void clearInstance() {
        instance = null;
    }

    void resetFenceChangeTimestamp() {
        fenceChangeTimestamp = Long.MAX_VALUE;
    }

    /**
     * The comparison is strict, so a timestamp equal to currTime counts as past. Example: currTime
     * 100, t1 50, t2 200 gives 200; if both are past the result is Long.MAX_VALUE.
     */
    private long earliestFutureTimestamp(long currTime, long t1, long t2) {
        // Replace any past timestamp with Long.MAX_VALUE, so that it's ignored
        t1 = (t1 > currTime) ? t1 : Long.MAX_VALUE;
        t2 = (t2 > currTime) ? t2 : Long.MAX_VALUE;
        return Math.min(t1, t2);
    }

    // same day at the range's start time
    private Calendar calendarAtRangeStart(TimeOfDayRange timeOfDayRange, long currTime) {
        Calendar gc = Calendar.getInstance();
        // Only hour, minute and second are overwritten below, so the milliseconds keep the value
        // they had in currTime.
        gc.setTimeInMillis(currTime);
        gc.set(Calendar.HOUR_OF_DAY, timeOfDayRange.getStart().getHours());
        gc.set(Calendar.MINUTE, timeOfDayRange.getStart().getMinutes());
        gc.set(Calendar.SECOND, timeOfDayRange.getStart().getSeconds());

        return gc;
    }

    // same day at the range's end time
    private Calendar calendarAtRangeEnd(TimeOfDayRange timeOfDayRange, long currTime) {
        Calendar gc = Calendar.getInstance();
        gc.setTimeInMillis(currTime);
        gc.set(Calendar.HOUR_OF_DAY, timeOfDayRange.getEnd().getHours());
        gc.set(Calendar.MINUTE, timeOfDayRange.getEnd().getMinutes());
        gc.set(Calendar.SECOND, timeOfDayRange.getEnd().getSeconds());

        return gc;
    }

    // next day at the range's end time
    private Calendar calendarAtRangeEndNextDay(TimeOfDayRange timeOfDayRange, long currTime) {
        Calendar gc = Calendar.getInstance();
        gc.setTimeInMillis(currTime);
        gc.set(Calendar.HOUR_OF_DAY, timeOfDayRange.getEnd().getHours());
        gc.set(Calendar.MINUTE, timeOfDayRange.getEnd().getMinutes());
        gc.set(Calendar.SECOND, timeOfDayRange.getEnd().getSeconds());
        // Adding one day after setting the time keeps the wall-clock end time; Calendar rolls the
        // month and year over as needed.
        gc.add(Calendar.DAY_OF_MONTH, 1);

        return gc;
    }

    // get sdt-00:00:00 from date range
    private Calendar calendarAtDateStart(CalendarDateRange calendarDateRange) {
        Calendar gc = Calendar.getInstance();
        // Calendar months are zero-based, hence the minus one; hours, minutes and seconds are
        // zeroed to mark the first second of the start date.
        gc.set(calendarDateRange.getStart().getYear(), calendarDateRange.getStart().getMonth() - 1,
                calendarDateRange.getStart().getDay(), 0, 0, 0);

        return gc;
    }

    // get edt -23:59:59 from date range
    private Calendar calendarAtDateEnd(CalendarDateRange calendarDateRange) {
        Calendar gc = Calendar.getInstance();
        gc.set(calendarDateRange.getEndDate().getYear(), calendarDateRange.getEndDate().getMonth() - 1,
                calendarDateRange.getEndDate().getDay(), 23, 59, 59);

        return gc;
    }

    /**
     * Flattens nested CompositeFilters depth-first into the two range lists; any other filter type
     * contributes nothing.
     */
    private void collectFilterRanges(Filter filter,
            ArrayList<CalendarDateRange> calendarDateRangeList,
            ArrayList<TimeOfDayRange> timeOfDayRangeList) {
        if (filter instanceof CompositeFilter) {
            for (Filter childFilter : ((CompositeFilter) filter).getFilters()) {
                collectFilterRanges(childFilter, calendarDateRangeList, timeOfDayRangeList);
            }
        } else if (filter instanceof CalendarDateRangeFilter) {
            calendarDateRangeList.add(((CalendarDateRangeFilter) filter).getCalendarDateRange());
        } else if (filter instanceof TimeOfDayRangeFilter) {
            timeOfDayRangeList.add(((TimeOfDayRangeFilter) filter).getTimeOfDayRange());
        }
    }

    // get the next fence change timestamp for a scheduled rule
    private long nextFenceChangeTimestamp(long currentTime, Filter filter) {
        ArrayList<CalendarDateRange> calendarDateRange = new ArrayList<>();
        ArrayList<TimeOfDayRange> timeOfDayRange = new ArrayList<>();
        collectFilterRanges(filter, calendarDateRange, timeOfDayRange);

        ArrayList<Calendar> timestampList = new ArrayList<>();

        // When there are date ranges but no time-of-day ranges, the candidates are each range's
        // start at 00:00:00 and its end at 23:59:59. Any other mix, including no ranges at all,
        // takes the else branch.
        if (!calendarDateRange.isEmpty() && timeOfDayRange.isEmpty()) {
            // only need to evaluate date change timestamp
            for (final CalendarDateRange dRange : calendarDateRange) {
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTime(new Date(currentTime));
                Calendar startCalendarRange = calendarAtDateStart(dRange);     // sdt=00:00:00
                Calendar endCalendarRange = calendarAtDateEnd(dRange);         // edt=23:59:59

                if (startCalendarRange.after(currentCalendar)) {
                    timestampList.add(startCalendarRange);
                }
                if (endCalendarRange.after(currentCalendar)) {
                    timestampList.add(endCalendarRange);
                }
            }
        } else {
            // Each time-of-day range yields up to four candidates. Example: range 09:00–17:00 and
            // current time 12:00 on day D. This adds 17:00 D, skips 09:00 D because it is already
            // past, and adds 17:00 D+1 and 09:00 D+1, so the earliest is 17:00 D.
            for (final TimeOfDayRange tRange : timeOfDayRange) {
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTime(new Date(currentTime));

                Calendar endCalendarTime = calendarAtRangeEnd(tRange, currentTime);     // end time, same day
                Calendar startCalendarTime = calendarAtRangeStart(tRange, currentTime); // start time, same day
                Calendar endNextDayCalendarRange = calendarAtRangeEndNextDay(tRange, currentTime); // end time + 1 day

                if (endCalendarTime.after(currentCalendar)) {
                    timestampList.add(endCalendarTime);
                }
                if (startCalendarTime.after(currentCalendar)) {
                    timestampList.add(startCalendarTime);
                }
                if (endNextDayCalendarRange.after(currentCalendar)) {
                    timestampList.add(endNextDayCalendarRange);
                }
                Calendar startNextDayCalendarTime = calendarAtRangeStart(tRange, currentTime); // start time + 1 day
                startNextDayCalendarTime.add(Calendar.DAY_OF_MONTH, 1);
                // Added without a check because it falls on the following day; past values are
                // still discarded later by earliestFutureTimestamp.
                timestampList.add(startNextDayCalendarTime);
            }

            if (!calendarDateRange.isEmpty()) {
                // date range exists, need to check the timestamp date is within date range
                Iterator<Calendar> it = timestampList.iterator();
                // A candidate survives only if at least one date range contains it; the labelled
                // continue moves to the next candidate as soon as a match is found.
                candidateLoop:
                while (it.hasNext()) {
                    Calendar candidateTimestamp = it.next();
                    for (final CalendarDateRange dRange : calendarDateRange) {
                        if (dRange.contains(candidateTimestamp.getTime())) {
                            continue candidateLoop;
                        }
                    }
                    it.remove();
                }
            }
        }

        long earliestFutureTimestamp = Long.MAX_VALUE;
        // Folds the candidates into the earliest one strictly after currentTime.
        for (Calendar timestamp : timestampList) {
            earliestFutureTimestamp = earliestFutureTimestamp(currentTime, earliestFutureTimestamp, timestamp.getTimeInMillis());
        }

        // No future candidate is reported as Long.MAX_VALUE - 1, meaning "no change expected",
        // which stays distinct from the "not evaluated" value. Because it is greater than any real
        // time, it also survives the filtering in evaluateFencesChangeSetTimestamp.
        return earliestFutureTimestamp == Long.MAX_VALUE ? Long.MAX_VALUE - 1 : earliestFutureTimestamp;
    }

    /**
     * Recomputes the field from scratch. With no rules and no zone expiries the loops never run,
     * so the field stays Long.MAX_VALUE and the next expiry check re-evaluates again. A real rule
     * or expiry timestamp replaces Long.MAX_VALUE - 1 through Math.min.
     */
    void evaluateFencesChangeSetTimestamp(long currentTime) {
        fenceChangeTimestamp = Long.MAX_VALUE;
        // get next timestamp for scheduled rules
        for (final Rule rule : GeoRuleEngine.Companion.getInstance(context).getRules()) {
            long ruleTimestamp = nextFenceChangeTimestamp(currentTime, rule.getFilter());
            fenceChangeTimestamp = earliestFutureTimestamp(currentTime, fenceChangeTimestamp, ruleTimestamp);
        }

        // get zone expire timestamp
        final Set<Map.Entry<String, Long>> zoneEntries = GeoRuleEngine.Companion.getInstance(context).getZoneExpiries().entrySet();
        // Zone expiry times already in the past are ignored, as with rule timestamps.
        for (Map.Entry<String, Long> entry : zoneEntries) {
            final long timestamp = entry.getValue();
            fenceChangeTimestamp = earliestFutureTimestamp(currentTime, fenceChangeTimestamp, timestamp);
        }

        Calendar fenceChangeTime = Calendar.getInstance();
        fenceChangeTime.setTimeInMillis(fenceChangeTimestamp);

        // The Long.MAX_VALUE - 1 sentinel is tested first so it gets its own label rather than
        // being formatted as a date.
        String desText = fenceChangeTimestamp == Long.MAX_VALUE - 1 ? "FENCES_SET_CHANGE_NOT_EXPECTED" :
                (fenceChangeTimestamp == Long.MAX_VALUE ? "FENCES_SET_CHANGE_NOT_EVALUATED"
                        : (fenceChangeTimestamp > 0 ?
                        dateFormat.format(fenceChangeTime.getTime()) : ""));
        SessionLog.log("TT evaluateFencesChangeSetTimestamp(): result: " + desText, context, false, false);
    }

    /**
     * Returns true and re-evaluates when nothing has been evaluated yet or the stored time has
     * passed. Returns false when no change is expected or the stored time is still in the future.
     */
    boolean isFencesSetChangeTimestampExpired(long currentTime) {
        boolean result = false;
        if (fenceChangeTimestamp == Long.MAX_VALUE) {
            // earliest fence change not evaluated
            SessionLog.log("TT isFencesSetChangeTimestampExpired(): not currently evaluated", context, false, false);
            result = true;
            // evaluate earliest fence change timestamp
            evaluateFencesChangeSetTimestamp(currentTime);
        } else if (fenceChangeTimestamp == Long.MAX_VALUE - 1) {
            // earliest fence change is not expected
            SessionLog.log("TT isFencesSetChangeTimestampExpired(): not expired yet", context, false, false);
            result = false;
        } else if (fenceChangeTimestamp > 0 && currentTime > fenceChangeTimestamp) {
            SessionLog.log("TT isFencesSetChangeTimestampExpired(): has been expired", context, false, false);
            result = true;
            // evaluate new fence
            evaluateFencesChangeSetTimestamp(currentTime);
        }

        // Logged after any re-evaluation, so the date shown is the new timestamp, not the one that
        // expired.
        SessionLog.log("TT isFencesSetChangeTimestampExpired(): " + result
                +  " > " + new Date(fenceChangeTimestamp), context, false, false);
        return result;
    }

    /**
     * Used only for log text; it includes the time zone so logged times are unambiguous.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
}
