/*
 * JSON matching uses typeName, so constants can be renamed but the labels cannot change.
 */
package au.com.melmeren.model.geo

/**
 * The "geometryType" label a geometry carries in the rules JSON
 */
enum class GeometryType(val typeName: String) {
    POINT("point"),
    CIRCLE("circle"),
    BOUNDING_BOX("boundingBox"),
    POLYGON("polygon"),
    LINE_STRING("lineString")
}
