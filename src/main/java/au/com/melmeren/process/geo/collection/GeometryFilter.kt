/*
 * A functional interface, so a lambda can choose which geometries a search keeps.
 */
package au.com.melmeren.process.geo.collection

import au.com.melmeren.model.geo.Geometry

/**
 * Restricts the [Geometry]s a [GeometryCollection] search returns.
 */
fun interface GeometryFilter {
    fun accepts(geometry: Geometry): Boolean
}
