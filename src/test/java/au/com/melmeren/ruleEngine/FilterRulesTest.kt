/*
 * Checks the rule engine's filters by feeding them criterion values step by step and comparing
 * each evaluate result with an expected list. Both helpers register a CriterionProvider whose
 * lambda reads a local var, then reassign that var before each evaluate, so one filter instance
 * sees a new value at each step. crossings also builds fresh filters on every call, so no crossing
 * carries over from one expected list to the next.
 */
package au.com.melmeren.ruleEngine

import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Point
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.CriterionProvider
import au.com.melmeren.ruleEngine.model.filter.impl.BaseCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.BearingFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.PercentageCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SequenceFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SpeedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter
import au.com.melmeren.schedule.model.range.CalendarDateRange
import au.com.melmeren.schedule.model.range.TimeOfDayRange
import au.com.melmeren.schedule.model.value.CalendarDate
import au.com.melmeren.schedule.model.value.TimeOfDay
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.Date

class FilterRulesTest {

    private val fix = LocationUpdate(0L, -37.8, 144.9, 5f, "gps")

    /** Evaluates the filter once per criterion value, in order. */
    private fun CriterionFilter.results(key: CriterionKeys, vararg criteria: Any): List<Boolean> {
        var current: Any? = null
        setCriterionProvider(key.toString(), CriterionProvider { current })
        return criteria.map { current = it; evaluate(null, fix) }
    }

    /**
     * clear() zeroes the milliseconds and every unset field, so each Date is exact to the second,
     * in the default time zone.
     */
    private fun date(day: Int, h: Int, m: Int, s: Int): Date =
        Calendar.getInstance().apply { clear(); set(2024, Calendar.MARCH, day, h, m, s) }.time

    @Test
    fun timeOfDayRangeWrapsPastMidnightAndExcludesItsEnd() {
        // 22:00 plus 4 × 3600 s ends at 02:00 the next day: 01:59:59 passes, and 02:00 fails as
        // the excluded end.
        val filter = TimeOfDayRangeFilter(TimeOfDayRange(TimeOfDay(22, 0, 0), 4 * 3600.0))
        assertEquals(listOf(true, true, true, false, false),
            filter.results(CriterionKeys.Time, date(10, 22, 0, 0), date(10, 23, 30, 0), date(11, 1, 59, 59),
                date(11, 2, 0, 0), date(11, 21, 59, 59)))
    }

    @Test
    fun calendarDateRangeCoversWholeDaysFromStartToItsLastDay() {
        // An interval of 2 covers days 10 and 11 whole, from 00:00:00 on day 10 up to, but not
        // including, 00:00:00 on day 12.
        val filter = CalendarDateRangeFilter(CalendarDateRange(CalendarDate(2024, 3, 10), 2))
        assertEquals(listOf(false, true, true, false),
            filter.results(CriterionKeys.Time, date(9, 23, 59, 59), date(10, 0, 0, 0), date(11, 23, 59, 59),
                date(12, 0, 0, 0)))
    }

    @Test
    fun speedAndBearingBounds() {
        // Floats and doubles are mixed, so the filter must accept either boxed type. Both speed
        // bounds pass, while 10.5, 1.5 and -1 fail. For bearing, -1 fails too rather than being
        // wrapped to 359.
        assertEquals(listOf(true, true, false, false, false),
            SpeedFilter(maximumSpeed = 10.0, minimumSpeed = 2.0).results(CriterionKeys.Speed, 2f, 10.0, 10.5f, 1.5, -1f))
        // (350, 10] wraps through north.
        assertEquals(listOf(true, true, false, false, false),
            BearingFilter(350.0, 10.0).results(CriterionKeys.Bearing, 0.0, 10.0, 350.0, 180.0, -1.0))
    }

    /**
     * Every fix in crossings sits at fenceA's centre; the hit fence comes from the hits set
     * instead.
     */
    private val fenceA = Fence(name = "A", id = "a", geometry = Circle(Point(-37.8, 144.9), 50.0))
    private val fenceB = Fence(name = "B", id = "b", geometry = Circle(Point(-37.81, 144.9), 50.0))

    /**
     * Runs the crossed filter over one fix per (seconds, hit fence) step, each fence filter seeing
     * the step's fence as the hit set.
     */
    private fun crossings(make: (List<FenceFilter>) -> BaseCrossedFilter, vararg steps: Pair<Long, Fence>): List<Boolean> {
        var hits: Set<Fence> = emptySet()
        val children = listOf(fenceA, fenceB).map {
            // All children read one shared hits set, so each step marks a single fence as hit.
            FenceFilter(it, it.name).apply { setCriterionProvider("Fences", CriterionProvider { hits }) }
        }
        val filter = make(children)
        var now = 0L
        filter.setCriterionProvider(CriterionKeys.Time.toString(), CriterionProvider { Date(now) })
        val t0 = 1_700_000_000_000L
        return steps.map { (seconds, fence) ->
            now = t0 + seconds * 1000
            hits = setOf(fence)
            filter.evaluate(null, LocationUpdate(now, -37.8, 144.9, 5f, "gps"))
        }
    }

    @Test
    fun sequenceFilterPassesOnlyForFencesCrossedInOrder() {
        // A single crossing does not pass. Only A then B, which is the children's order, passes,
        // and it does so on the second step.
        val sequence = { f: List<FenceFilter> -> SequenceFilter(100.0, 600, f) }
        assertEquals(listOf(false, true), crossings(sequence, 0L to fenceA, 10L to fenceB))
        assertEquals(listOf(false, false), crossings(sequence, 0L to fenceB, 10L to fenceA))
    }

    @Test
    fun percentageCrossedCountsCrossingsWithinTheDwellTimeOnly() {
        // Child order does not matter here: B then A passes at 59 s, and 59 s against 60 s
        // brackets the dwell-time edge.
        val all = { f: List<FenceFilter> -> PercentageCrossedFilter(100.0, 60, f) }
        assertEquals(listOf(false, true), crossings(all, 0L to fenceB, 59L to fenceA))
        // At 60 s the first crossing has expired, so only one of the two counts.
        assertEquals(listOf(false, false), crossings(all, 0L to fenceA, 60L to fenceB))
    }
}
