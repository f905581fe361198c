/*
 * The four GeoJSON geometry type names this code handles.
 */
package au.com.melmeren.process.geo.json

/**
 * GeoJSON geometry types, spelled as GeoJSON spells them
 */
enum class GeoJsonType {
    Point,
    LineString,
    Polygon,
    MultiLineString
}
