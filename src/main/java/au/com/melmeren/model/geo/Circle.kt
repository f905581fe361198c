/*
 * Models a circle as a center point and a radius that can go through Moshi, an Android Parcel or
 * Java serialization, and can be exported to GeoJSON. GeoJSON has no circle type, so export writes
 * a closed polygon ring that approximates the perimeter, and the exact center and radius travel in
 * the metadata map. Import reads only that metadata and ignores the coordinates. Parcel writing
 * and the nested Creator must use the same field order: center first, then radius.
 */
package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.model.geo.json.IGeoJSONGeometry
import au.com.melmeren.process.geo.json.GeoJson
import au.com.melmeren.process.geo.json.GeoJsonType
import au.com.melmeren.process.geo.functions.GeoFunctions
import com.squareup.moshi.JsonClass
import java.io.Serializable
import kotlin.math.PI

@JsonClass(generateAdapter = true)
data class Circle @JvmOverloads constructor(var center : Point = Point(0.0,0.0), var radius: Double = 0.0) : Geometry, IGeoJSONGeometry, Serializable {

    constructor(latitude : Double, longitude: Double, radius: Double) : this(Point(latitude, longitude), radius)

    override val geometryType: String
        get() = GeometryType.CIRCLE.typeName

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Circle) return false

        if (center != other.center) return false
        if (radius != other.radius) return false

        return true
    }

    override fun hashCode(): Int {
        var result = radius.hashCode()
        result = 31 * result + center.hashCode()
        return result
    }

    override fun toString(): String {
        return "Circle{radius=$radius, center=$center}"
    }

    /**
     * Reported as Polygon because GeoJSON defines no circle geometry; the ring that stands in for
     * it is built below.
     */
    override val geoJSONType: GeoJsonType
        get() = GeoJsonType.Polygon


    override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJson): List<Any> {

        val pointArray = mutableListOf<Point>()
        var firstPoint : Point? = null
        // approximate the circle by 16 points on its perimeter, then close the ring with the first one
        for (i in 0..15) {
            // Angles run 0, PI/8, up to 15PI/8, so i = 4 gives PI/2. Each call builds a fresh
            // GeoFunctions.
            val point = GeoFunctions().destinationPoint(center, i * PI / 8, radius)
            pointArray.add(point)
            if (i == 0) {
                firstPoint = point
            }
        }
        // Repeating the first point closes the ring, giving 17 positions. The result wraps the
        // ring in one more list so it reads as a single-ring polygon, with each position as
        // [longitude, latitude].
        firstPoint?.let { pointArray.add(it) }
        return listOf(pointArray.map { listOf(it.longitude, it.latitude) })
    }

    override fun setGeoJSONCoordinates(geoJSONGeometryObject: List<Any>) { /* coordinates are not read for circles */ }

    override fun getGeoJSONMetadata(geoJSONAdapter: GeoJson): Map<String, String> {
        return mapOf("center" to "[${center.longitude}, ${center.latitude}]", "radius" to radius.toString())
    }

    override fun setGeoJSONMetadata(metaData: Map<String, Any>) {
        // "center" is one [longitude, latitude] position; a missing one falls back to (0, 0).
        @Suppress("UNCHECKED_CAST")
        val geoJSONCenter = (metaData["center"] ?: listOf(0.0, 0.0)) as List<Any>
        center = GeoJson.parsePoint(geoJSONCenter)
        // A missing or non-numeric radius makes this cast throw, after center has already been
        // replaced.
        radius = (metaData["radius"] as Number).toDouble()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order must match createFromParcel: the center's own fields first, then the radius as a
     * double.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        center.writeToParcel(dest, flags)
        dest.writeDouble(radius)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Circle> = Creator()
    }

    class Creator : Parcelable.Creator<Circle> {
        override fun createFromParcel(parcel: Parcel): Circle {
            return Circle(Point.CREATOR.createFromParcel(parcel), parcel.readDouble())
        }

        override fun newArray(size: Int): Array<Circle?> {
            return arrayOfNulls(size)
        }
    }
}
