package au.com.melmeren.model.geo

import au.com.melmeren.lang.EqualityUtils
import au.com.melmeren.lang.ValueHolder
import au.com.melmeren.model.geo.json.IGeoJSONGeometry
import au.com.melmeren.process.geo.json.GeoJson
import au.com.melmeren.process.geo.json.GeoJsonType
import com.squareup.moshi.Json

/**
 * Base for ring-shaped geometries. Vertices can come from an existing list, from interleaved
 * lat/lng pairs, or from both, in that order.
 */
abstract class Polygonal
/**
 * Create a ring from the given list of interleaved lat/lng pairs
 *
 * @param latLongPairs - the interleaved list of lat/lng pairs
 * @throws RuntimeException if the list is not an even number
 */
@Throws(RuntimeException::class)
constructor(vert: List<Point>?, latLongPairs: DoubleArray = DoubleArray(0)) : Geometry, IPolygonal, IGeoJSONGeometry {
    override var vertices: List<Point> = mutableListOf()
    @Json(ignore = true)
    var boundingBox: BoundingBox? = null
    // Only read while the vertex list is empty. This lets a size be reported before any vertices
    // are loaded.
    private var declaredVerticesSize: Int = 0

    // Falls back to the declared size while no vertices are held
    @Json(ignore = true)
    final override var verticesSize: Int
        get() = if (vertices.size > 0) vertices.size else declaredVerticesSize
        set(value) {
            declaredVerticesSize = value
        }

    init {
        if (vert != null) {
            // The passed list is kept as is, not copied. Pairs added below go into this same list,
            // so a subclass that stores the list itself still sees them.
            vertices = vert
        }
        if (latLongPairs.isNotEmpty()) {
            // Low bit clear means an even count. For example, [1.0, 2.0, 3.0, 4.0] gives the
            // points (1.0, 2.0) and (3.0, 4.0), and a declared size of 2.
            if ((latLongPairs.size.and(0x01)) == 0) { // Bitmask
                var i = 0
                while (i < latLongPairs.size - 1) {
                    // lat, lng
                    addVertex(Point(latLongPairs[i], latLongPairs[i + 1]))
                    i += 2
                }
                declaredVerticesSize = latLongPairs.size / 2
            } else {
                // An odd count throws before anything is added. Points from vert are still held.
                throw RuntimeException("Must be an even number of double values")
            }
        }
    }

    private fun addVertex(point: Point) {
        val list = vertices as? MutableList<Point> ?: vertices.toMutableList()
        list.add(point)
        vertices = list
    }

    // The handler stops the walk early by setting the holder to true.
    override fun enumerateVertices(handler: IPolygonal.IVertexHandler) {
        val stop = ValueHolder<Boolean?>(false)
        for (pt in vertices) {
            handler.handleVertex(pt, stop)
            if (stop.value!!) {
                return
            }
        }
    }

    override val className: String
        get() = super.className

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Polygonal) return false
        // Only the vertices are compared. Two different subclasses with the same points are
        // therefore equal.
        return EqualityUtils.collectionsEqual(vertices, other.vertices)
    }

    override fun hashCode(): Int {
        return vertices.hashCode()
    }

    fun setCachedBoundingBox(cachedBoundingBox: BoundingBox?) {
        this.boundingBox = cachedBoundingBox
    }

    abstract override val geoJSONType: GeoJsonType

    override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJson): List<Any> {
        val array = ArrayList<Point>(vertices)
        array.add(vertices[0]) //edge case for closing the ring
        return listOf(array.map { listOf(it.longitude, it.latitude) })
    }

    override fun getGeoJSONMetadata(geoJSONAdapter: GeoJson): Map<String, String> {
        return emptyMap()
    }

    override fun setGeoJSONMetadata(metaData: Map<String, Any>) {}

    // Only the first element, the outer ring, is read. It replaces any vertices held before.
    override fun setGeoJSONCoordinates(geoJSONGeometryObject: List<Any>) {
        val list = geoJSONGeometryObject[0] as List<Any>
        vertices = GeoJson.parsePositions(list)
    }

    abstract override val geometryType: String

    open fun isValid(reason: ValueHolder<*>): Boolean {

        return true
    }
}
