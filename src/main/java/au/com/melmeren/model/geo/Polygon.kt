/*
 * Models a polygon as a list of Point vertices plus a separate array of coordinate pairs that JSON
 * ignores, building on Polygonal. Equality and hashing combine the parent's result with the vertex
 * list and the array contents. Parcel writing and CREATOR reading must follow the same order:
 * vertex count, each vertex's own fields, then the array.
 */
package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.process.geo.json.GeoJsonType

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import java.io.Serializable

/**
 * BlueDot [Polygon] object represents the geographical location on earth at [vertices] list.
 *
 * @property vertices represents the [List](java.util.List) of [Point]'s that construct this polygon
 */
@JsonClass(generateAdapter = true)
data class Polygon @JvmOverloads constructor(
    override var vertices: List<Point> = mutableListOf(),
    @Json(ignore = true)
    var latLongPairs: DoubleArray = DoubleArray(0)
) : Polygonal(vertices, latLongPairs), Serializable, Parcelable {

    /**
     * compare two objects
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Comparing exact classes means a subclass instance never equals a Polygon, even with the
        // same vertices.
        if (other?.javaClass != javaClass) {
            return false
        }
        if (!super.equals(other)) return false

        val polygon = other as Polygon

        if (vertices != polygon.vertices) {
            return false
        }
        // Arrays compare by identity with ==, so the pairs are compared element by element
        // instead.
        return latLongPairs.contentEquals(polygon.latLongPairs)
    }

    /**
     * get GeoJSONType
     */
    override val geoJSONType: GeoJsonType
        get() = GeoJsonType.MultiLineString

    /**
     * get geometryType
     */
    override val geometryType: String
        get() = GeometryType.POLYGON.typeName

    /**
     * hash code
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + vertices.hashCode()
        // contentHashCode matches the contentEquals check above, so polygons that compare equal
        // also hash alike.
        result = 31 * result + latLongPairs.contentHashCode()
        return result
    }

    /**
     * string returntype
     */
    override fun toString(): String {
        return "Polygon{" +
                "vertices=" + vertices +
                '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The count is written first so createFromParcel knows how many points to read. Two
        // vertices give an int 2 followed by four doubles, then the array.
        dest.writeInt(vertices.size)
        for (point in vertices) {
            point.writeToParcel(dest, flags)
        }
        dest.writeDoubleArray(latLongPairs)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Polygon> = object : Parcelable.Creator<Polygon> {
            override fun createFromParcel(source: Parcel): Polygon {
                val vertices = mutableListOf<Point>()
                val size = source.readInt()
                for (i in 0 until size) {
                    vertices.add(Point.CREATOR.createFromParcel(source))
                }
                val latLongPairs = source.createDoubleArray()!!
                // The vertices read already hold the points of latLongPairs, so the pairs are set
                // back without being added again.
                return Polygon(vertices).also { it.latLongPairs = latLongPairs }
            }

            override fun newArray(size: Int): Array<Polygon?> {
                return arrayOfNulls(size)
            }
        }
    }
}
