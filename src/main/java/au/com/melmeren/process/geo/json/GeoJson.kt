/*
 * Converts GeoJSON coordinate lists into Point objects: parsePositions sends each position through
 * parsePoint, which reverses the pair's order.
 */
package au.com.melmeren.process.geo.json

import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import java.util.ArrayList
import java.util.HashMap

/**
 * GeoJSON support.
 */
abstract class GeoJson {
    companion object {

        private val geometryClasses = HashMap<GeoJsonType, Class<*>>()

        init {
            // Supported geometry types.
            geometryClasses.put(GeoJsonType.Polygon, Polygon::class.java)
            geometryClasses.put(GeoJsonType.Point, Point::class.java)
        }

        /**
         * Builds a [Point] from a coordinate pair, passing the second value first.
         */
        fun parsePoint(coordinates: List<Any>): Point {
            // Each value goes through its text form into a Double, so numbers and numeric strings
            // both parse; [144.9, -37.8] gives Point(-37.8, 144.9), while fewer than two values or
            // non-numeric text throws.
            return Point(coordinates[1].toString().toDouble(), coordinates[0].toString().toDouble())
        }

        fun parsePositions(positions: List<Any>): List<Point> {
            val result = ArrayList<Point>()
            for (next in positions) {
                // Each position must itself be a List, or the cast throws ClassCastException.
                result.add(parsePoint(next as List<Any>))
            }
            return result
        }
    }
}
