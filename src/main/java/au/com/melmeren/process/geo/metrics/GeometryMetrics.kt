/*
 * Answers distance, containment and intersection questions between points, circles, polygons, line
 * strings and bounding boxes. within and intersects first reject pairs whose lat/long boxes do not
 * overlap. Each method then turns both geometries into Shapes flattened to metres around one
 * shared origin, so all edge tests use plane geometry. A circle becomes its centre plus a radius,
 * which is subtracted or added after the core distance. Edge distances come from
 * segment-to-segment distances, and insideness comes from ray casting.
 */
package au.com.melmeren.process.geo.metrics

import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.process.geo.bounder.CircleBounder
import au.com.melmeren.process.geo.bounder.PointBounder
import au.com.melmeren.process.geo.bounder.PolygonalBounder
import au.com.melmeren.process.geo.functions.GeoFunctions
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Relations between the fence shapes ([Point], [Circle], [Polygon], [LineString], [BoundingBox]).
 *
 * Distances are in metres. Two points (or circle centres) are measured with
 * [Point.getDistanceTo]; edges are measured on a flat projection around the first geometry,
 * which is close enough over fence-sized areas. A circle is its centre widened by its radius;
 * polygons and boxes have an inside, points and line strings do not.
 */
class GeometryMetrics @JvmOverloads constructor(geoFunctions: GeoFunctions = GeoFunctions()) {

    /**
     * The bounders produce the lat/long boxes, which are used only for the quick overlap
     * rejection.
     */
    private val pointBounder = PointBounder(geoFunctions)
    private val circleBounder = CircleBounder(geoFunctions)
    private val polygonalBounder = PolygonalBounder(geoFunctions)

    /**
     * The distance in metres between the nearest parts of [a] and [b], 0 when they intersect.
     */
    fun distance(a: Geometry, b: Geometry): Double {
        // Both shapes are flattened around a's origin so that their coordinates share one plane.
        val sa = shape(a, origin(a))
        val sb = shape(b, origin(a))
        if (intersects(sa, sb)) return 0.0
        // Example: two circles of radius 50 m with centres 300 m apart give 300 - 50 - 50 = 200.
        return max(0.0, coreDistance(sa, sb) - sa.radius - sb.radius)
    }

    /**
     * True when [a] lies wholly inside [container]. Only a point can lie within a point or a line
     * string, by lying on it.
     */
    fun within(a: Geometry, container: Geometry): Boolean {
        // Disjoint boxes fail fast. BOX_SLACK keeps boxes that exactly touch counted as
        // overlapping.
        if (!boxesOverlap(a, container)) return false
        // Here both shapes are flattened around the container's origin, unlike in distance and
        // intersects.
        val sa = shape(a, origin(container))
        val sc = shape(container, origin(container))
        // There are three container kinds. A circle is an area but not closed. A polygon or box is
        // closed. A point or line string can hold only a plain point that lies within EPSILON of
        // it.
        return when {
            // Each point of a, plus a's own radius, must lie within the circle's radius of its
            // centre. For example, a 30 m circle centred 60 m inside a 100 m circle gives 90 <=
            // 100, which is true.
            sc.isArea && !sc.closed -> sa.points.all { it.getDistanceTo(sc.points[0]) + sa.radius <= sc.radius }
            // Every vertex of a must be inside the ring. An a with several points must also not
            // touch an edge. A single point or circle must clear the edges by its radius, so a 10
            // m circle centred 8 m from an edge fails.
            sc.closed -> {
                val edgeDistance = coreDistance(sa, sc)
                sa.xy.all { inRing(sc, it) } &&
                        (if (sa.xy.size > 1) edgeDistance > 0 else edgeDistance >= sa.radius)
            }
            else -> sa.xy.size == 1 && sa.radius == 0.0 && coreDistance(sa, sc) <= EPSILON
        }
    }

    /**
     * True when [a] and [b] share at least one point, edges or insides.
     */
    fun intersects(a: Geometry, b: Geometry): Boolean {
        if (!boxesOverlap(a, b)) return false
        return intersects(shape(a, origin(a)), shape(b, origin(a)))
    }

    private fun intersects(sa: Shape, sb: Shape): Boolean {
        // A shape with no points, such as a polygon without vertices, never intersects anything.
        if (sa.xy.isEmpty() || sb.xy.isEmpty()) return false
        // Points or edges that come within the combined radii count as touching. So a circle meets
        // a polygon edge once its centre is within its radius of that edge.
        if (coreDistance(sa, sb) <= sa.radius + sb.radius + EPSILON) return true
        // No edges meet, so one can only hold the other whole.
        return (sb.closed && inRing(sb, sa.xy[0])) || (sa.closed && inRing(sa, sb.xy[0]))
    }

    /**
     * A shape's points, flattened to metres east/north of [origin].
     */
    private class Shape(val points: List<Point>, val xy: List<DoubleArray>, val closed: Boolean, val isArea: Boolean, val radius: Double)

    /**
     * The flattening origin. A box uses its south-west corner, and a polygon with no vertices
     * falls back to a default Point.
     */
    private fun origin(g: Geometry): Point = when (g) {
        is Point -> g
        is Circle -> g.center
        is BoundingBox -> g.southWest!!
        is Polygon -> g.vertices.firstOrNull() ?: Point()
        is LineString -> g.start
        else -> throw IllegalArgumentException("Unsupported geometry: ${g.className}")
    }

    private fun shape(g: Geometry, origin: Point): Shape {
        // About 111195 metres per degree of latitude, from 6371000 * pi / 180.
        val metresPerDegree = EARTH_RADIUS * PI / 180
        // East-west metres per degree shrink with the cosine of the origin's latitude, to about
        // 55597 at 60 degrees.
        val xScale = metresPerDegree * cos(Math.toRadians(origin.latitude))
        fun flat(points: List<Point>) = points.map {
            var dLon = it.longitude - origin.longitude
            // Brings longitude differences into the range -180..180, so shapes on either side of
            // the antimeridian stay close. Going from 179 to -179 gives 2, not -358.
            if (dLon > 180) dLon -= 360 else if (dLon < -180) dLon += 360
            doubleArrayOf(dLon * xScale, (it.latitude - origin.latitude) * metresPerDegree)
        }
        // closed marks shapes that have an inside for ray casting. isArea with closed false marks
        // a circle. Only circles get a non-zero radius.
        return when (g) {
            is Point -> Shape(listOf(g), flat(listOf(g)), false, false, 0.0)
            is Circle -> Shape(listOf(g.center), flat(listOf(g.center)), false, true, g.radius)
            is BoundingBox -> Shape(g.vertices, flat(g.vertices), true, true, 0.0)
            is Polygon -> Shape(g.vertices, flat(g.vertices), true, true, 0.0)
            is LineString -> Shape(g.vertices, flat(g.vertices), false, false, 0.0)
            else -> throw IllegalArgumentException("Unsupported geometry: ${g.className}")
        }
    }

    /**
     * Line strings are boxed by the polygonal bounder, the same one used for polygons.
     */
    private fun boundingBox(g: Geometry): BoundingBox = when (g) {
        is Point -> pointBounder.toBoundingBox(g)
        is Circle -> circleBounder.toBoundingBox(g)
        is BoundingBox -> g
        is Polygon -> polygonalBounder.toBoundingBox(g)
        is LineString -> polygonalBounder.toBoundingBox(g)
        else -> throw IllegalArgumentException("Unsupported geometry: ${g.className}")
    }

    private fun boxesOverlap(a: Geometry, b: Geometry): Boolean {
        val ba = boundingBox(a)
        val bb = boundingBox(b)
        // An interval overlap test on both axes. Boxes that only share an edge still count as
        // overlapping.
        return ba.south <= bb.north + BOX_SLACK && bb.south <= ba.north + BOX_SLACK &&
                ba.west <= bb.east + BOX_SLACK && bb.west <= ba.east + BOX_SLACK
    }

    private fun segments(s: Shape): List<Pair<DoubleArray, DoubleArray>> {
        // A single point becomes a zero-length segment so that the segment loops still measure it.
        if (s.xy.size == 1) return listOf(Pair(s.xy[0], s.xy[0]))
        val result = s.xy.zipWithNext()
        // A closed ring gets a closing edge from its last vertex back to its first. A two-vertex
        // ring gets none, since that edge would repeat its one segment.
        return if (s.closed && s.xy.size > 2) result + Pair(s.xy.last(), s.xy[0]) else result
    }

    /**
     * The least distance between the points or edges of two shapes, radii left out.
     */
    private fun coreDistance(sa: Shape, sb: Shape): Double {
        // Two single points, or two circle centres, are measured geodesically instead of on the
        // flat projection.
        if (sa.points.size == 1 && sb.points.size == 1) return sa.points[0].getDistanceTo(sb.points[0])
        // The result stays MAX_VALUE only when one shape has no points.
        var least = Double.MAX_VALUE
        for ((p1, p2) in segments(sa)) {
            for ((q1, q2) in segments(sb)) {
                least = min(least, segmentDistance(p1, p2, q1, q2))
            }
        }
        return least
    }

    private fun segmentDistance(p1: DoubleArray, p2: DoubleArray, q1: DoubleArray, q2: DoubleArray): Double {
        // Segments that properly cross are 0 apart. Otherwise the least of the four
        // endpoint-to-segment distances is the exact gap.
        if (segmentsCross(p1, p2, q1, q2)) return 0.0
        return min(min(pointToSegment(p1, q1, q2), pointToSegment(p2, q1, q2)),
                min(pointToSegment(q1, p1, p2), pointToSegment(q2, p1, p2)))
    }

    /**
     * The z component of (a - o) x (b - o). It is positive when b lies to the left of the line
     * from o through a.
     */
    private fun cross(o: DoubleArray, a: DoubleArray, b: DoubleArray) =
            (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0])

    private fun segmentsCross(p1: DoubleArray, p2: DoubleArray, q1: DoubleArray, q2: DoubleArray): Boolean {
        val d1 = cross(q1, q2, p1)
        val d2 = cross(q1, q2, p2)
        val d3 = cross(p1, p2, q1)
        val d4 = cross(p1, p2, q2)
        // Because the signs are strict, touching or collinear segments do not count as crossing.
        // pointToSegment then finds their distance of 0 from the shared endpoint.
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))
    }

    private fun pointToSegment(p: DoubleArray, a: DoubleArray, b: DoubleArray): Double {
        val dx = b[0] - a[0]
        val dy = b[1] - a[1]
        val lengthSquared = dx * dx + dy * dy
        // The projection parameter of p along a to b. A zero-length segment measures from a
        // itself.
        val t = if (lengthSquared == 0.0) 0.0
                else ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / lengthSquared
        // Clamps the nearest point to the segment: t = 1.5 becomes 1, so the distance is measured
        // to b.
        val c = t.coerceIn(0.0, 1.0)
        return hypot(p[0] - (a[0] + c * dx), p[1] - (a[1] + c * dy))
    }

    /**
     * Ray casting: a point is inside when a ray from it crosses the ring an odd number of times,
     * which holds for concave rings too.
     */
    private fun inRing(ring: Shape, p: DoubleArray): Boolean {
        var inside = false
        val v = ring.xy
        // j trails i and starts at the last vertex, so the closing edge is tested too.
        var j = v.size - 1
        for (i in v.indices) {
            // The edge must straddle the horizontal line through p, and its crossing point must
            // lie to p's right. The straddle test also guarantees that the divisor is not zero.
            if ((v[i][1] > p[1]) != (v[j][1] > p[1]) &&
                    p[0] < (v[j][0] - v[i][0]) * (p[1] - v[i][1]) / (v[j][1] - v[i][1]) + v[i][0]) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    private companion object {
        /**
         * The mean earth radius in metres, the same figure GeoFunctions uses.
         */
        const val EARTH_RADIUS = 6371000.0
        // Metres below which two shapes count as touching.
        const val EPSILON = 1e-6
        // Degrees added to each box edge before comparing, against rounding in the bounders.
        const val BOX_SLACK = 1e-9
    }
}
