/*
 * Computes the point reached from a start point along a bearing after a distance. It uses the
 * spherical-earth destination formula, converting degrees to radians on the way in and back to
 * degrees on the way out.
 */
package au.com.melmeren.process.geo.functions

import au.com.melmeren.model.geo.Point
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Geodesic calculations on a spherical earth.
 */
class GeoFunctions {

    fun destinationPoint(startPoint : Point, bearing: Double, distance: Double): Point {

        // point reached from startPoint along bearing (radians) after distance (metres) on a spherical earth
        val lat1  = Math.toRadians(startPoint.latitude)
        val long1 = Math.toRadians(startPoint.longitude)
        // Reused in both the latitude term and the longitude term.
        val sinPhi1 = sin(lat1)
        // 6.371E6 is the mean earth radius in metres
        val angularDistance = distance / 6.371E6
        // Spherical destination formula. For example, 6371 m gives an angular distance of 0.001
        // rad.
        val lat2 = kotlin.math.asin(sinPhi1  * cos(angularDistance) + cos(lat1) * sin(angularDistance) * cos(bearing))
        // The longitude is not wrapped, so the result can fall outside -180..180 degrees.
        val long2 = long1 + atan2(sin(bearing) * sin(angularDistance) * cos(lat1), cos(angularDistance) - sinPhi1 * sin(lat2))
        // A bearing of 0 moves due north. From the equator, 6371 m gives a latitude of 0.001 rad,
        // about 0.0573 degrees, and leaves the longitude unchanged.
        return Point(Math.toDegrees(lat2), Math.toDegrees(long2))

    }
}
