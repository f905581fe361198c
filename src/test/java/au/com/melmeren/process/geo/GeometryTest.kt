/*
 * Tests the geometry model and metrics. It covers GeoJSON output for circle and polygon fences,
 * GeoJSON input for line strings and feature collections, point containment and distance for each
 * shape type, nearest-fence lookup, and circle-polygon intersection. Shapes are laid out in metres
 * around a fixed origin with getPointAtMetersOffset. A concave U polygon covers the cases where
 * its bounding box holds points that the shape does not.
 */
package au.com.melmeren.process.geo

import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.model.geo.json.GeoJSONFeature
import au.com.melmeren.model.geo.json.GeoJSONFeatureCollection
import au.com.melmeren.point.net.engine.util.GeoJsonConverter
import au.com.melmeren.process.geo.collection.GeometryCollection
import au.com.melmeren.process.geo.metrics.GeometryMetrics
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {

    private val origin = Point(-37.8, 144.9)
    /**
     * Arguments are metres east, then metres north, of the origin.
     */
    private fun at(east: Int, north: Int) = origin.getPointAtMetersOffset(east.toFloat(), north.toFloat())

    /** A U open to the north: arms 0..100 and 200..300 m east, joined below 100 m north. */
    private val uShape = Polygon(latLongPairs = listOf(at(0, 0), at(300, 0), at(300, 300), at(200, 300),
        at(200, 100), at(100, 100), at(100, 300), at(0, 300)).flatMap { listOf(it.latitude, it.longitude) }.toDoubleArray())

    private val metrics = GeometryMetrics()

    @Suppress("UNCHECKED_CAST")
    private fun feature(json: String, zoneId: String, zoneName: String): List<List<Double>> {
        val map = Moshi.Builder().build().adapter(Map::class.java).fromJson(json) as Map<String, Any>
        assertEquals("Feature", map["type"])
        assertEquals(mapOf("zoneName" to zoneName, "zoneId" to zoneId), map["properties"])
        val ring = ((map["geometry"] as Map<String, Any>)["coordinates"] as List<List<List<Double>>>)[0]
        assertEquals(ring.first(), ring.last())
        return ring
    }

    @Test
    fun toGeoJsonGivesParseableFeaturesForCircleAndPolygonFences() {
        val circle = Circle(origin, 200.0)
        val ring = feature(GeoJsonConverter.toGeoJson(circle, "fence-1", "Circle zone"), "fence-1", "Circle zone")
        // 17 positions: 16 points on the circle plus the first one repeated to close the ring.
        assertEquals(17, ring.size)
        // GeoJSON puts longitude first, so the pair is swapped back into Point(latitude,
        // longitude).
        val points = ring.map { Point(it[1], it[0]) }
        // Every ring point sits on the circle, and the 16 sides are even (no gap across north).
        points.forEach { assertEquals(200.0, origin.getDistanceTo(it), 0.5) }
        val sides = points.zipWithNext { a, b -> a.getDistanceTo(b) }
        // All 16 sides must be equal to within 0.5 m; a missing or doubled vertex near north would
        // show up as one odd side.
        assertEquals(sides.minOrNull()!!, sides.maxOrNull()!!, 0.5)

        val polygonRing = feature(GeoJsonConverter.toGeoJson(uShape, "fence-2", "U zone"), "fence-2", "U zone")
        // Nine positions: the U's eight corners plus the repeated first one.
        assertEquals(9, polygonRing.size)
        // The ring keeps the corner order, so its second position is the (300, 0) corner,
        // longitude first.
        assertEquals(listOf(at(300, 0).longitude, at(300, 0).latitude), polygonRing[1])
        // A plain point yields no GeoJSON feature, only null.
        assertNull(GeoJsonConverter.toGeoJson(origin, "fence-3", "Point zone"))
    }

    @Test
    fun geoJsonInputMovesTheLineEndsAndRemovedFeaturesLeaveTheIdIndex() {
        val line = LineString(listOf(origin))
        // Positions are [longitude, latitude], so the line now runs from (-37, 144) to (-38, 145).
        line.setGeoJSONCoordinates(listOf(listOf(144.0, -37.0), listOf(145.0, -38.0)))
        assertEquals(Point(-37.0, 144.0) to Point(-38.0, 145.0), line.start to line.end)

        val features = GeoJSONFeatureCollection<GeoJSONFeature>()
        features.add(GeoJSONFeature().apply { setID("f1") })
        // clear must also empty the id index, so the removed feature can no longer be found by id.
        features.clear()
        assertNull(features.getById("f1"))
    }

    @Test
    fun pointsInsideAndOutsideEachShape() {
        // Traced: (60, 60) is about 84.9 m from the origin, inside the 100 m circle, and (50, 200)
        // lies in the west arm. (120, 0) is on the line, and (250, 20) is inside the 300 m box
        // given by its corners.
        val inside = mapOf(
            origin to origin.copy(),
            Circle(origin, 100.0) to at(60, 60),
            uShape to at(50, 200),
            LineString(listOf(at(0, 0), at(200, 0))) to at(120, 0),
            BoundingBox(at(300, 300), at(0, 0)) to at(250, 20)
        )
        // The outside points are each at least 5 m off their shape: (80, 80) is about 113 m from a
        // 100 m circle, and (120, 10) is 10 m from the line.
        val outside = mapOf(
            origin to at(5, 0),
            Circle(origin, 100.0) to at(80, 80),
            uShape to at(150, 200), // in the notch, beyond the concave edges
            LineString(listOf(at(0, 0), at(200, 0))) to at(120, 10),
            BoundingBox(at(300, 300), at(0, 0)) to at(310, 20)
        )
        inside.forEach { (shape, p) ->
            assertTrue("$p in $shape", metrics.intersects(p, shape))
            assertTrue("$p within $shape", metrics.within(p, shape))
            assertEquals(0.0, metrics.distance(p, shape), 0.0)
        }
        outside.forEach { (shape, p) ->
            assertFalse("$p in $shape", metrics.intersects(p, shape))
            assertFalse("$p within $shape", metrics.within(p, shape))
            // The smallest outside distance is the 5 m point beside origin, so more than 4 m holds
            // for every case.
            assertTrue(metrics.distance(p, shape) > 4.0)
        }
        // The notch point is 50 m from each arm, at 150 − 100 on one side and 200 − 150 on the
        // other.
        assertEquals(50.0, metrics.distance(at(150, 200), uShape), 0.5)
    }

    @Test
    fun distanceToCircleEdgeAndNearestFence() {
        val near = Circle(origin, 400.0)
        val far = Circle(at(0, 3000), 100.0)
        val location = at(0, 1000)
        // Distance to a circle is the distance to its centre less the radius: about 1000 − 400 =
        // 600 m here.
        assertEquals(origin.getDistanceTo(location) - 400.0, metrics.distance(location, near), 1e-6)
        val fences = GeometryCollection(metrics).apply { add(far); add(near) }
        // The far circle's edge is about 1900 m away against 600 m for the near one, so nearest
        // must return the near instance even though far was added first.
        assertSame(near, fences.nearest(location))
    }

    @Test
    fun circleIntersectsPolygonAcrossItsEdge() {
        // Centred 50 m east of the U's east edge.
        assertTrue(metrics.intersects(Circle(at(350, 150), 80.0), uShape))
        assertFalse(metrics.intersects(Circle(at(350, 150), 30.0), uShape))
        assertFalse(metrics.within(Circle(at(350, 150), 80.0), uShape))
        // Wholly inside one arm, touching no edge.
        assertTrue(metrics.intersects(Circle(at(50, 200), 20.0), uShape))
        assertTrue(metrics.within(Circle(at(50, 200), 20.0), uShape))
        // In the notch: inside the U's bounds but touching neither arm.
        assertFalse(metrics.intersects(Circle(at(150, 200), 30.0), uShape))
    }
}
