/*
 * Builds Moshi polymorphic adapter factories that pick a concrete subclass from a label field in
 * the JSON object when reading, and write that label back when writing. Each factory pairs one
 * base type with the name of its label key and registers every known subtype under a label taken
 * from a matching enum constant. DataModule adds all of them to the shared Moshi instance, so any
 * adapter requested there for one of these base types goes through them.
 */
package au.com.melmeren.point.data

import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.GeometryType
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.ObjectType
import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.point.net.engine.event.TriggerEvent
import au.com.melmeren.ruleEngine.model.action.ApplicationNotificationAction
import au.com.melmeren.ruleEngine.model.action.RuleAction
import au.com.melmeren.ruleEngine.model.action.ZoneCheckInOutAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.impl.BearingFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.PercentageCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SequenceFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SpeedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory.of

/**
 * A JSON label that was not registered here makes reading fail, because none of these factories
 * sets a default or fallback subtype. A new subtype must be added here before it can be read or
 * written.
 */
object AdapterFactories {

    /**
     * Reads and writes trigger events using the "eventType" key. Moshi rejects a label or subtype
     * registered twice, so each Type constant may appear only once.
     */
    val triggerEventFactory =
            of(TriggerEvent::class.java, "eventType")
                    .withSubtype(TriggerEvent.FenceEnteredEvent::class.java, TriggerEvent.Type.FENCE_ENTERED.jsonName)
                    .withSubtype(TriggerEvent.FenceExitedEvent::class.java, TriggerEvent.Type.FENCE_EXITED.jsonName)
                    .withSubtype(TriggerEvent.TempoUpdateEvent::class.java, TriggerEvent.Type.TEMPO_UPDATE.jsonName)
                    .withSubtype(TriggerEvent.TempoStopEvent::class.java, TriggerEvent.Type.TEMPO_STOP.jsonName)
                    .withSubtype(TriggerEvent.SdkInitEvent::class.java, TriggerEvent.Type.SDK_INIT.jsonName)
                    .withSubtype(TriggerEvent.SdkResetEvent::class.java, TriggerEvent.Type.SDK_RESET.jsonName)
                    .withSubtype(TriggerEvent.GeoTriggerStartEvent::class.java, TriggerEvent.Type.GEO_TRIGGER_START.jsonName)
                    .withSubtype(TriggerEvent.GeoTriggerStopEvent::class.java, TriggerEvent.Type.GEO_TRIGGER_STOP.jsonName)

    /**
     * Reads and writes geometries using the "geometryType" key; the five shape classes share the
     * Geometry base.
     */
    val geometryFactory =
            of(Geometry::class.java, "geometryType")
                    .withSubtype(Point::class.java, GeometryType.POINT.typeName)
                    .withSubtype(Circle::class.java, GeometryType.CIRCLE.typeName)
                    .withSubtype(BoundingBox::class.java, GeometryType.BOUNDING_BOX.typeName)
                    .withSubtype(Polygon::class.java, GeometryType.POLYGON.typeName)
                    .withSubtype(LineString::class.java, GeometryType.LINE_STRING.typeName)

    /**
     * Only the two listed action kinds are accepted under "actionType"; any other label fails to
     * read.
     */
    val actionFactory =
            of(RuleAction::class.java, "actionType")
                    .withSubtype(ZoneCheckInOutAction::class.java, RuleAction.ActionType.ZONE_CHECK_IN_OUT_ACTION.jsonName)
                    .withSubtype(ApplicationNotificationAction::class.java, RuleAction.ActionType.APPLICATION_NOTIFICATION.jsonName)

    /**
     * CompositeFilter is registered here too. A composite holding nested filters can resolve them
     * through this same factory once it is added to Moshi.
     */
    val filterFactory =
            of(Filter::class.java, "filterType")
                    .withSubtype(FenceFilter::class.java, Filter.FilterType.FENCE.jsonName)
                    .withSubtype(SequenceFilter::class.java, Filter.FilterType.SEQUENCE.jsonName)
                    .withSubtype(PercentageCrossedFilter::class.java, Filter.FilterType.PERCENTAGE_CROSSED.jsonName)
                    .withSubtype(CalendarDateRangeFilter::class.java, Filter.FilterType.CALENDER_DATE_RANGE.jsonName)
                    .withSubtype(TimeOfDayRangeFilter::class.java, Filter.FilterType.TIME_OF_DAY_RANGE.jsonName)
                    .withSubtype(SpeedFilter::class.java, Filter.FilterType.SPEED.jsonName)
                    .withSubtype(BearingFilter::class.java, Filter.FilterType.BEARING.jsonName)
                    .withSubtype(CompositeFilter::class.java, Filter.FilterType.COMPOSITE.jsonName)

    /**
     * Only Fence is registered, so writing any other ISpatialObject implementation fails, and only
     * the Fence label can be read.
     */
    val spatialObjectFactory =
            of(ISpatialObject::class.java, "objectType")
                    .withSubtype(Fence::class.java, ObjectType.FENCE.obName)

}
