/*
 * Models a polyline as a non-empty list of points that can go through Moshi, an Android Parcel or
 * GeoJSON. The constructor rejects an empty list and records its size in verticesSize. start and
 * end read the first and last vertex of whatever list is current. GeoJSON export writes
 * [longitude, latitude] pairs, and import replaces the vertices with parsed two-item positions.
 * Parcel data is a vertex count followed by each point, read back in the same order.
 */
package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.process.geo.json.GeoJson
import au.com.melmeren.process.geo.json.GeoJsonType
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LineString(override var vertices : List<Point>) : Polygonal(vertices), Parcelable {

    /** Read from the current vertices, so they follow coordinates set from GeoJSON too. */
    val start : Point
        get() = vertices[0]
    val end : Point
        get() = vertices[vertices.size - 1]

    /**
     * At least one vertex is required.
     */
    init {
        if (vertices.size == 0) {
            throw java.lang.IllegalArgumentException("Linestring can't have 0 vertices")
        }
        this.verticesSize = vertices.size
    }

    override val geometryType: String
        get() = GeometryType.LINE_STRING.typeName

    override fun toString(): String {
        return "LineString{" +
                "vertices=" + vertices +
                '}'
    }

    /**
     * Equality and hashCode use only the vertex list, compared element by element in order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LineString) return false

        if (vertices != other.vertices) return false

        return true
    }

    override fun hashCode(): Int {
        return vertices.hashCode()
    }

    override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJson): MutableList<Any> {
        // Example: a vertex at latitude -37.8, longitude 144.9 becomes [144.9, -37.8].
        return vertices.mapTo(mutableListOf<Any>()) { listOf(it.longitude, it.latitude) }
    }

    override val geoJSONType: GeoJsonType
        get() = GeoJsonType.LineString

    override fun setGeoJSONCoordinates(geoJSONGeometryObject: List<Any>) {
        val vertices = mutableListOf<Point>()
        for (geoJSONGeoCoordinates in geoJSONGeometryObject) {
            @Suppress("UNCHECKED_CAST")
            val geoJSONGeoCoordinatesList = geoJSONGeoCoordinates as List<Any>
            // Positions with a third value, such as altitude, are rejected, and so are shorter
            // ones. A single bad position aborts the import before this.vertices changes.
            if (geoJSONGeoCoordinatesList.size != 2) {
                throw IllegalArgumentException("coordinates must contain exactly 2 items")
            } else {
                val point = GeoJson.parsePoint(geoJSONGeoCoordinatesList)
                vertices.add(point)
            }
        }
        this.vertices = vertices
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count comes first so that createFromParcel knows how many points to read.
        parcel.writeInt(vertices.size)
        for (point in vertices) {
            point.writeToParcel(parcel, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LineString> = Creator()
    }

    class Creator : Parcelable.Creator<LineString> {
        override fun createFromParcel(parcel: Parcel): LineString {
            val size = parcel.readInt()
            val rVertices = mutableListOf<Point>()
            for (i in 0 until size) {
                rVertices.add(Point.CREATOR.createFromParcel(parcel))
            }
            // Building through the constructor re-applies the non-empty check, so a parcel with a
            // count of 0 throws.
            return LineString(rVertices)
        }

        override fun newArray(size: Int): Array<LineString?> {
            return arrayOfNulls(size)
        }
    }
}
