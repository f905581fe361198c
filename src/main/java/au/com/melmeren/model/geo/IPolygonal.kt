/*
 * Contract for vertex lists: enumeration hands each point to a handler together with a stop-flag
 * holder.
 */
package au.com.melmeren.model.geo

import au.com.melmeren.lang.ValueHolder

interface IPolygonal{
    val vertices: List<Point>
    var verticesSize: Int
    fun enumerateVertices(handler : IVertexHandler)

    interface IVertexHandler {
        fun handleVertex(point: Point, stop: ValueHolder<Boolean?>)
    }

}
