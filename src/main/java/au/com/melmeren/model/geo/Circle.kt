package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.model.geo.json.IGeoJSONGeometry
import au.com.melmeren.process.geo.json.GeoJson
import au.com.melmeren.process.geo.json.GeoJsonType
import com.squareup.moshi.JsonClass
import java.io.Serializable
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Moshi generates CircleJsonAdapter from this. Both parameters have defaults, so a missing JSON
 * field gives center (0, 0) or radius 0.
 */
@JsonClass(generateAdapter = true)
data class Circle @JvmOverloads constructor(var center : Point = Point(0.0,0.0), var radius: Double = 0.0) : Geometry, IGeoJSONGeometry, Serializable {

    /**
     * Arguments go latitude first, then longitude, as Point takes them.
     */
    constructor(latitude : Double, longitude: Double, radius: Double) : this(Point(latitude, longitude), radius)

    private fun destinationPoint(startPoint : Point, bearing: Double, distance: Double): Point {

        // point reached from startPoint along bearing (radians) after distance (metres) on a spherical earth
        val radiusLat  = Math.toRadians(startPoint.latitude)
        val radiusLong = Math.toRadians(startPoint.longitude)
        val sinPhi1 = sin(radiusLat)
        // 6.371E6 is the mean earth radius in metres
        val angularDistance = distance / 6.371E6
        // Spherical destination formula. For example, 6371 m gives an angular distance of 0.001
        // rad.
        val lat2 = kotlin.math.asin(sinPhi1  * cos(angularDistance) + cos(radiusLat) * sin(angularDistance) * cos(bearing))
        // The longitude is not wrapped, so the result can fall outside -180..180 degrees.
        val long2 = radiusLong + atan2(sin(bearing) * sin(angularDistance) * cos(radiusLat), cos(angularDistance) - sinPhi1 * sin(lat2))
        return Point(Math.toDegrees(lat2), Math.toDegrees(long2))

    }

    override val geometryType: String
        get() = GeometryType.CIRCLE.typeName

    /**
     * Equality uses only center and radius, the same fields hashCode combines.
     */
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

    override val geoJSONType: GeoJsonType
        get() = GeoJsonType.Polygon


    override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJson): List<Any> {

        val pointArray = mutableListOf<Point>()
        var firstPoint : Point? = null
        // approximate the circle by 16 points on its perimeter, then close the ring with the first one
        for (i in 0..15) {
            // The bearing steps by PI/8 radians, which is 22.5 degrees: 0, 22.5, ..., 337.5.
            val point = destinationPoint(center, i * PI / 8.toDouble(), radius)
            pointArray.add(point)
            if (i == 0) {
                firstPoint = point
            }
        }
        firstPoint?.let { pointArray.add(it) }
        throw NullPointerException()
    }

    override fun setGeoJSONCoordinates(geoJSONGeometryObject: List<Any>) { /* coordinates are not read for circles */ }

    override fun getGeoJSONMetadata(geoJSONAdapter: GeoJson): Map<String, String> {
        throw NullPointerException()
    }

    override fun setGeoJSONMetadata(metaData: Map<String, Any?>) {
        // A missing "center" falls back to (0, 0). The value is wrapped in a one-item list for
        // parsePoint.
        val geoJSONCenter = listOf(metaData["center"] ?: Point(0.0, 0.0))
        center = GeoJson.parser.parsePoint(geoJSONCenter)
        // A missing or non-numeric radius makes this cast throw.
        radius = (metaData["radius"] as Number).toDouble()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order (center, then radius) must match the read order in createFromParcel.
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
            // Reads in the same order writeToParcel wrote.
            return Circle(Point.CREATOR.createFromParcel(parcel), parcel.readDouble())
        }

        override fun newArray(size: Int): Array<Circle?> {
            return arrayOfNulls(size)
        }
    }
}
