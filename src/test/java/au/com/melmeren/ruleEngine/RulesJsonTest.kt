/*
 * Parses one rules document that uses every filter and action type through DataModule.moshi, and
 * checks that each value lands in the expected typed object. The fence helper and the geometry
 * strings are spliced into the json template, so fences repeat across rules. Rules are indexed by
 * name and composite children by class, then cast. A wrong subtype fails with ClassCastException
 * and a missing key with NoSuchElementException.
 */
package au.com.melmeren.ruleEngine

import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.point.RulesResponse
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.ruleEngine.model.action.ApplicationNotificationAction
import au.com.melmeren.ruleEngine.model.action.ZoneCheckInOutAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.impl.BearingFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.PercentageCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SequenceFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SpeedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter
import au.com.melmeren.schedule.model.range.DateRange
import au.com.melmeren.schedule.model.value.CalendarDate
import au.com.melmeren.schedule.model.value.TimeOfDay
import au.com.melmeren.util.Version
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class RulesJsonTest {

    /**
     * The filter name and the fence id are both id. The geometry is inserted raw, so it must
     * already be a JSON object.
     */
    private fun fence(id: String, geometry: String) =
        """{"filterType":"fence","name":"$id","fence":{"name":"Fence $id","id":"$id","geometry":$geometry}}"""

    private val circle = """{"geometryType":"circle","center":{"latitude":-37.8,"longitude":144.9},"radius":50.0}"""
    /**
     * The line break inside this raw string is only JSON whitespace; the test expects all three
     * vertices to survive.
     */
    private val polygon = """{"geometryType":"polygon","vertices":[{"latitude":-37.8,"longitude":144.9},
        {"latitude":-37.8,"longitude":144.91},{"latitude":-37.81,"longitude":144.91}]}"""

    /**
     * Rule names must stay unique, and the composite must keep one child per filterType, since the
     * test keys both by those values and counts the keys.
     */
    private val json = """
    {"rulesSet":{"id":"rs1","creationTime":"2024-03-10T00:00:00Z",
      "validDateRange":{"start":"2024-03-10T00:00:00Z","interval":3600},
      "validArea":{"geometryType":"circle","center":{"latitude":-37.8,"longitude":144.9},"radius":5000.0},
      "rules":[
        {"name":"fence","filter":${fence("a", circle)},"actions":[
          {"actionType":"zoneCheckInOut","checkOut":true,"notifyApplication":true,"suppressionSeconds":60,
           "zoneId":"z1","zoneName":"Zone 1","zoneDescription":"d"},
          {"actionType":"applicationNotification","customData":{"k":"v"}}]},
        {"name":"composite","filter":{"filterType":"composite","filters":[
          {"filterType":"timeOfDayRange","timeOfDayRange":{"start":{"hours":22,"minutes":0,"seconds":0},"interval":14400}},
          {"filterType":"calendarDateRange","calendarDateRange":{"start":{"year":2024,"month":3,"day":10},"interval":2}},
          {"filterType":"speed","maximumSpeed":10.0,"minimumSpeed":2.0},
          {"filterType":"bearing","fromAngle":350.0,"toAngle":10.0},
          ${fence("p", polygon)}]}},
        {"name":"sequence","filter":{"filterType":"sequence","percentage":100,"timeOutSeconds":600,
          "filters":[${fence("a", circle)},${fence("b", polygon)}]}},
        {"name":"percentage","filter":{"filterType":"percentageCrossed","percentage":50,"timeOutSeconds":60,
          "filters":[${fence("a", circle)},${fence("b", polygon)}]}}]},
     "version":{"major":16,"minor":1,"build":0}}
    """

    @Test
    fun rulesJsonWithEveryFilterAndActionTypeParsesIntoARuleSet() {
        // !! turns a null result, which Moshi returns for a JSON null, into an immediate
        // NullPointerException.
        val response = DataModule.moshi.adapter(RulesResponse::class.java).fromJson(json)!!
        assertEquals(Version(16, 1, 0), response.version)
        val ruleSet = response.rulesSet
        assertEquals(3600.0, ruleSet.validDateRange.durationSeconds, 0.0)
        val range = ruleSet.validDateRange
        // A HashSet of size 1 needs equal hashCode and equals, so DateRange is expected to treat
        // starts 250 ms apart as the same range.
        assertEquals(1, hashSetOf(range, DateRange(Date(range.start.time + 250), range.interval)).size)
        assertEquals(5000.0, (ruleSet.validArea as Circle).radius, 0.0)
        // associateBy would keep only the last rule for a duplicated name; the next line checks
        // that all four survive.
        val rules = ruleSet.rules.associateBy { it.name }
        assertEquals(setOf("fence", "composite", "sequence", "percentage"), rules.keys)

        val fenceRule = rules.getValue("fence")
        assertEquals(50.0, ((fenceRule.filter as FenceFilter).fence.geometry as Circle).radius, 0.0)
        // single() fails on zero or several matches, so each action type must appear exactly once
        // in this rule.
        val checkInOut = fenceRule.actions.filterIsInstance<ZoneCheckInOutAction>().single()
        assertTrue(checkInOut.checkOut)
        assertEquals("z1", checkInOut.zoneId)
        assertEquals(mapOf("k" to "v"), fenceRule.actions.filterIsInstance<ApplicationNotificationAction>().single().customData)

        val children = (rules.getValue("composite").filter as CompositeFilter).filters
        // Two children of one class would collapse into one entry here, which the size check of 5
        // would catch.
        val byType: Map<Class<*>, Filter> = children.associateBy { it.javaClass }
        assertEquals(5, byType.size)
        val timeRange = (byType.getValue(TimeOfDayRangeFilter::class.java) as TimeOfDayRangeFilter).timeOfDayRange
        assertEquals(TimeOfDay(22, 0, 0), timeRange.start)
        // 14400 stays a Double, matching the 4 × 3600.0 seconds used in FilterRulesTest.
        assertEquals(14400.0, timeRange.interval, 0.0)
        val dateRange = (byType.getValue(CalendarDateRangeFilter::class.java) as CalendarDateRangeFilter).calendarDateRange
        assertEquals(CalendarDate(2024, 3, 10), dateRange.start)
        assertEquals(2, dateRange.interval)
        assertEquals(10.0, (byType.getValue(SpeedFilter::class.java) as SpeedFilter).maximumSpeed, 0.0)
        assertEquals(350.0, (byType.getValue(BearingFilter::class.java) as BearingFilter).fromAngle, 0.0)
        assertEquals(3, ((byType.getValue(FenceFilter::class.java) as FenceFilter).fence.geometry as Polygon).vertices.size)

        val sequence = rules.getValue("sequence").filter as SequenceFilter
        // timeOutSeconds from the JSON is exposed as dwellTime, a Long.
        assertEquals(600L, sequence.dwellTime)
        // Children keep their JSON order, and the sequence filter's outcome depends on that order.
        assertEquals(listOf("a", "b"), sequence.filters.map { (it as FenceFilter).fence.id })
        val percentage = rules.getValue("percentage").filter as PercentageCrossedFilter
        assertEquals(50.0, percentage.percentage, 0.0)
        assertEquals(60L, percentage.dwellTime)
        assertEquals(2, percentage.filters.size)
    }
}
