package au.com.melmeren.process.geo.collection

import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.point.net.engine.Logger
import au.com.melmeren.process.geo.metrics.GeometryMetrics
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * An in-memory container of [Geometry]s.  [GeometryMetrics] is used for finding
 * [Geometry] relationships; an optional [GeometryFilter] restricts the results.
 */
class GeometryCollection(private val metrics: GeometryMetrics) :
    Iterable<Geometry> {

    /**
     * Searches iterate over a snapshot of this list, so an add or clear during a search never
     * throws ConcurrentModificationException; each write copies the whole list.
     */
    private val geometries = CopyOnWriteArrayList<Geometry>()

    private var filter : GeometryFilter? = null

    /**
     * With no filter set, every geometry is accepted.
     */
    private fun accepts(geometry : Geometry) : Boolean{
        filter?.let {
            return (it.accepts(geometry))
        } ?: return true
    }

    /**
     * Adds a new [Geometry].
     *
     * @param geometry - to be added.
     */
    fun add(geometry: Geometry) {
        this.geometries.add(geometry)
    }

    /**
     * Finds the nearest [Geometry] to the provided [Geometry].
     *
     * @param geometry - anchor for nearness.
     * @return the nearest [Geometry].
     */
    fun nearest(geometry: Geometry): Geometry? {
        var nearest: Geometry? = null
        var min = 0.0
        var hasMin = false
        // An empty collection, or one where nothing passes the filter, leaves nearest null.
        for (next in geometries) {
            val distance = abs(metrics.distance(next, geometry))
            // The filter is checked only for a candidate closer than the current best. Strict '<'
            // means a tie keeps the earlier geometry.
            if (!hasMin || distance < min) {
                if (accepts(next)) {
                    nearest = next
                    hasMin = true
                    min = distance
                }
            }
        }
        return nearest
    }

    /**
     * Finds the [Geometry]s that are inside the provided [Geometry].
     *
     * @param polygon - containing [Geometry]s.
     * @return [Collection] of [Geometry]s inside.
     */
    fun findWithin(polygon: Geometry): Collection<Geometry> {
        // Duplicates equal by equals() collapse to one, and the result has no defined order.
        val results = HashSet<Geometry>()
        for (next in geometries) {
            if (metrics.within(next, polygon) && accepts(next)) {
                results.add(next)
            }
        }
        return results
    }

    /**
     * Clears the collection.
     */
    fun clear() {
        this.geometries.clear()
    }

    /**
     * @return an [Iterator] of the collection.
     */
    override fun iterator(): Iterator<Geometry> {
        // The iterator walks the snapshot taken at this call and does not support remove().
        return this.geometries.iterator()
    }

    /**
     * @return the collection size.
     */
    fun size(): Int {
        return geometries.size
    }

    /**
     * Adds all the [Geometry]s to the [GeometryCollection].
     *
     * @param otherGeometries - to be added.
     */
    fun addAll(otherGeometries: Collection<Geometry>) {
        this.geometries.addAll(otherGeometries)
    }

    /**
     * Finds the accepted [Geometry]s intersecting [geometry], logging each match.
     *
     * @return the intersecting [Geometry]s, or null when none intersect.
     */
    fun findIntersecting(geometry: Geometry, logger: Logger?): Collection<Geometry>? {
        // Stays null until the first match, so no match returns null rather than an empty list.
        var result: ArrayList<Geometry>? = null
        val itr = iterator()
        while (itr.hasNext()) {
            val current = itr.next()
            val intersects = metrics.intersects(current, geometry) && accepts(current)
            if (intersects) {
                if (result == null) {
                    result = ArrayList<Geometry>()
                }
                logger?.log("Intersected geometry: $current", true, true)
                result.add(current)
            }
        }
        return result
    }

    fun setFilter(filter: GeometryFilter?) {
        this.filter = filter
    }
}
