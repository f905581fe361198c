/*
 * Exposes the spatial object that a filter is tied to.
 */
package au.com.melmeren.ruleEngine.model.filter

import au.com.melmeren.model.geo.ISpatialObject

/**
 * A filter on a spatial object.
 */
interface SpatialFilter {
    val spatialObject: ISpatialObject
}
