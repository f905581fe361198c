package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.model.geo.json.IGeoJSONGeometry
import au.com.melmeren.process.geo.json.GeoJson
import au.com.melmeren.process.geo.json.GeoJsonType

import com.squareup.moshi.JsonClass

/**
 * Bluedot Point object represents the geographical location on earth at [latitude] and [longitude]
 * values.
 *
 * Latitude is the angle of point location from the equator to pole (north or south).
 * Longitude is the angle of point location from the center earth to the horizontal.  Longitude is measured
 * west or east of the Greenwich Meridian, values from -180 to +180 degrees.
 *
 * @property latitude [Double] representation of the latitude, values from -90 to +90 degrees of latitude.
 * @property longitude [Double] representation of the longitude, values from -180 to +180 degrees of longitude.
 */
@JsonClass(generateAdapter = true)
data class Point @JvmOverloads constructor(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0
) : Geometry, Cloneable, IGeoJSONGeometry, Parcelable {

    /**
     * Reads in the same order writeToParcel writes: latitude, then longitude.
     */
    constructor(parcel: Parcel) : this() {
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
    }

    /**
     * Creates a copy of this [Point] with the same latitude and longitude.
     */
    public override fun clone(): Point {
        return Point(latitude, longitude)
    }

    /**
     * Compare [Point] object
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Point) return false

        // compareTo instead of == makes NaN equal to NaN and 0.0 unequal to -0.0, which matches
        // the bit-based hashCode.
        if (other.latitude.compareTo(latitude) != 0)
            return false

        return other.longitude.compareTo(longitude) == 0
    }

    /**
     * Get the distance to another point from this point.
     *
     * @param [to] the point to which to find the distance
     * @return the distance in meters
     */
    fun getDistanceTo(to: Point): Double {
        // Haversine formula; for points one degree of latitude apart c is π/180, giving about
        // 111195 m.
        val aRY = Math.toRadians(this.latitude - to.latitude)
        val aRX = Math.toRadians(this.longitude - to.longitude)
        val a = Math.sin(aRY / 2) * Math.sin(aRY / 2) +
                Math.cos(Math.toRadians(this.latitude)) * Math.cos(Math.toRadians(to.latitude)) *
                Math.sin(aRX / 2) * Math.sin(aRX / 2)
        val c = 2 * Math.asin(Math.sqrt(a))

        // multiply by mean radius of the Earth.
        return 6371000 * c
    }

    /**
     * Get Coordinates Objet from GeoJSON
     */
    override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJson): MutableList<Any> {
        return mutableListOf(longitude, latitude)
    }

    /**
     * Get MetaData from GeoJSON
     */
    override fun getGeoJSONMetadata(geoJSONAdapter: GeoJson): Map<String, String> {
        return emptyMap()
    }

    /**
     * Get Type from GeoJSON
     */
    override val geoJSONType: GeoJsonType
        get() = GeoJsonType.Point

    /**
     * Get Name of Geometry
     */
    override val geometryType: String
        get() = GeometryType.POINT.typeName

    /**
     * Gets a new [Point] at a (dx,dy) meters offset from the current point.  This does not take into
     * account the curvature of the Earth and only works well over short distances.
     *
     * @param eastOffset the delta offset on the x-axis in meters for calculating the new point
     * @param northOffset the delta offset on the y-axis in meters for calculating the new point
     * @return a new point by offsetting the current point using the input deltas
     */
    fun getPointAtMetersOffset(eastOffset: Float, northOffset: Float): Point {
        // This value is added to longitude. East metres are divided by the radius of the circle of
        // latitude, so 1000 m east is about 0.009° at the equator and 0.018° at latitude 60. Near
        // ±90 the divisor nears zero and the change grows without bound.
        val longitudeOffset =
            eastOffset / (6371000 * Math.cos(latitude * Math.PI / 180))
        // Results are not wrapped back into ±90 or ±180.
        return Point(
            latitude + Math.toDegrees(northOffset / 6371000.0),
            longitude + Math.toDegrees(longitudeOffset)
        )
    }

    /**
     * Hash code
     */
    override fun hashCode(): Int {
        var temp: Long = java.lang.Double.doubleToLongBits(longitude)
        var result = (temp xor temp.ushr(32)).toInt()
        temp = java.lang.Double.doubleToLongBits(latitude)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        return result
    }

    /**
     * Set coordinates into GeoJson
     */
    override fun setGeoJSONCoordinates(geoJSONGeometryObject: List<Any>) {
        // GeoJSON order is longitude first. Elements must be Double, and a list shorter than two
        // throws.
        longitude = geoJSONGeometryObject[0] as Double
        latitude = geoJSONGeometryObject[1] as Double
    }

    /**
     * Sets the longitude, reduced modulo 360 unless it is exactly 360.
     */
    fun setLongitude1(longitude: Double) {
        // Kotlin % keeps the sign of the dividend: 370 becomes 10, -370 becomes -10, and 720
        // becomes 0, while 360 stays 360.
        this.longitude = (if (longitude == 360.0) longitude else longitude % 360)
    }

    /**
     * Get String representation of a point
     */
    override fun toString(): String {
        return "$latitude,$longitude"
    }

    /**
     * Gets longitude and latitude as an array, where longitude is the first element of the array,
     * latitude is second element of an array.
     */
    fun getGeoJsonCoordinates(): DoubleArray {
        return doubleArrayOf(longitude, latitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun setGeoJSONMetadata(metaData: Map<String, Any>) {
        // Points need not worry about the metadata.
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Point> = object : Parcelable.Creator<Point> {
            override fun createFromParcel(source: Parcel): Point {
                return Point(source)
            }

            override fun newArray(size: Int): Array<Point?> {
                return arrayOfNulls(size)
            }
        }
    }
}
