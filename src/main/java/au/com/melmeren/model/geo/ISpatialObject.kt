/*
 * Every property is read-only here, so implementations decide for themselves whether any value can
 * change.
 */
package au.com.melmeren.model.geo

import java.util.Date

/**
 * An object placed on the map by a geometry, read polymorphically by its "objectType"
 */
interface ISpatialObject {
    val name: String
    val description: String
    val id: String
    val geometry: Geometry
    val lastUpdateTime: Date
    val creationTime: Date
    val objectType: String
}
