/*
 * Lets a geometry convert itself to and from GeoJSON. The getters build coordinates and metadata
 * through the given GeoJson helper. The setters take values that have already been parsed.
 */
package au.com.melmeren.model.geo.json

import au.com.melmeren.process.geo.json.GeoJson
import au.com.melmeren.process.geo.json.GeoJsonType

interface IGeoJSONGeometry {
    val geoJSONType: GeoJsonType
    fun getGeoJSONCoordinates(geoJSONAdapter: GeoJson): List<Any>
    fun getGeoJSONMetadata(geoJSONAdapter: GeoJson): Map<String, String>
    fun setGeoJSONCoordinates(geoJSONGeometryObject: List<Any>)
    fun setGeoJSONMetadata(metaData: Map<String, Any>)
}
