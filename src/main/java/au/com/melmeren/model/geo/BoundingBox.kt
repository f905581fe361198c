/*
 * Models an axis-aligned geographic box stored as two optional corner points, northeast and
 * southwest. The remaining corners, the edge coordinates and the vertex list are all derived from
 * those two points on each access. The box converts to a GeoJSON Polygon ring and back, is written
 * to and read from an Android Parcel, and is serialised to JSON through its companion adapter.
 * Most derived members assume both corners are set and throw when either is null.
 */
package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.lang.ValueHolder
import au.com.melmeren.model.geo.json.IGeoJSONGeometry
import au.com.melmeren.process.geo.json.GeoJson
import au.com.melmeren.process.geo.json.GeoJsonType

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BoundingBox(
        var northEast: Point?,
        var southWest: Point?
) : Geometry, Cloneable, IGeoJSONGeometry, Parcelable {

    /**
     * Each point takes latitude then longitude, so north and south become latitudes and east and
     * west become longitudes.
     */
    @JvmOverloads
    constructor(
            north: Double = 0.0,
            east: Double = 0.0,
            south: Double = 0.0,
            west: Double = 0.0
    ) : this(Point(north, east), Point(south, west))

    /**
     * clone creates a deep copy of the bounding box
     */
    public override fun clone(): Any {
        // Throws if either corner is null; each corner gets its own clone, so changing the copy
        // leaves this box unchanged.
        return BoundingBox(northEast!!.clone(), southWest!!.clone())
    }

    /**
     * Visits the vertices in the order northwest, northeast, southeast, southwest; a handler that
     * sets stop to true ends the walk after the current vertex.
     */
    fun enumerateVertices(handler: IPolygonal.IVertexHandler) {
        val stop = ValueHolder<Boolean?>(false)

        for (p in this.vertices) {
            handler.handleVertex(p, stop)

            if (stop.value!!) {
                break
            }
        }
    }

    override fun equals(o: Any?): Boolean {

        if (this === o) return true
        if (o !is BoundingBox) return false

        // != on the nullable corners is structural equality, so two null corners count as equal;
        // hashCode combines the same two fields.
        if (this.northEast != o.northEast) return false
        if (this.southWest != null) {
            if (this.southWest != o.southWest)
                return false
        } else {
            if (o.southWest != null)
                return false
        }

        return true
    }

    override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJson): List<Any> {
        // Gives one ring of four [longitude, latitude] pairs in vertex order; for north 1, east 2,
        // south -1 and west -2 this is [[[-2,1],[2,1],[2,-1],[-2,-1]]].
        return listOf(vertices.map { listOf(it.longitude, it.latitude) })
    }

    override fun getGeoJSONMetadata(geoJSONAdapter: GeoJson): Map<String, String> {
        return emptyMap()
    }

    override val geoJSONType: GeoJsonType
        get() = GeoJsonType.Polygon

    override val geometryType: String
        get() = GeometryType.BOUNDING_BOX.typeName

    /**
     * Ignored for JSON, so only the two corners are serialised; the setters change the corner
     * Point in place, and any other holder of that Point sees the change.
     */
    @Json(ignore = true)
    var east: Double
        get() = this.northEast!!.longitude
        set(longitude) {
            this.northEast!!.longitude = longitude
        }

    @Json(ignore = true)
    var north: Double
        get() = this.northEast!!.latitude
        set(latitude) {
            this.northEast!!.latitude = latitude
        }

    @Json(ignore = true)
    var south: Double
        get() = this.southWest!!.latitude
        set(latitude) {
            this.southWest!!.latitude = latitude
        }

    @Json(ignore = true)
    var west: Double
        get() = this.southWest!!.longitude
        set(longitude) {
            this.southWest!!.longitude = longitude
        }

    /**
     * A new Point is built on each call, so changing it does not change the box.
     */
    val northWest: Point
        get() = Point(this.northEast!!.latitude, this.southWest!!.longitude)


    val southEast: Point
        get() = Point(this.southWest!!.latitude, this.northEast!!.longitude)

    val vertices: List<Point>
        get() {
            val v = ArrayList<Point>()
            v.add(northWest)
            v.add(northEast!!)
            v.add(southEast)
            v.add(southWest!!)

            return v
        }

    override fun hashCode(): Int {
        var result = northEast?.hashCode() ?: 0
        result = 31 * result + (southWest?.hashCode() ?: 0)
        return result
    }

    /**
     * Reads the first ring in the order that vertices produces, so index 1 is northeast and index
     * 3 is southwest; the ring needs at least four positions.
     */
    override fun setGeoJSONCoordinates(geoJSONGeometryObject: List<Any>) {
        @Suppress("UNCHECKED_CAST")
        val coordinates = geoJSONGeometryObject[0] as List<Any>
        northEast = GeoJson.parsePoint(coordinates[1] as List<Any>)
        southWest = GeoJson.parsePoint(coordinates[3] as List<Any>)
    }

    override fun setGeoJSONMetadata(metaData: Map<String, Any>) {}

    override fun toString(): String {
        return "BoundingBox{" +
                "northEast=" + this.northEast +
                ", southWest=" + this.southWest +
                '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Before each corner goes a presence flag, 0 for null and 1 for present, and createFromParcel
     * must read them back in the same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        if (this.northEast == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            this.northEast!!.writeToParcel(out, flags)
        }

        if (this.southWest == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            this.southWest!!.writeToParcel(out, flags)
        }
    }


    class Creator : Parcelable.Creator<BoundingBox> {

        override fun createFromParcel(`in`: Parcel): BoundingBox {
            // Kotlin evaluates arguments left to right, so northEast's flag and point are read
            // before southWest's, which matches the order they were written.
            return BoundingBox(
                    if (`in`.readInt() == 0) null else Point.CREATOR.createFromParcel(`in`),
                    if (`in`.readInt() == 0) null else Point.CREATOR.createFromParcel(`in`)
            )
        }

        override fun newArray(size: Int): Array<BoundingBox?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BoundingBox> = Creator()
    }
}
