/*
 * Models a named geographic fence: a geometry plus display, ownership and accuracy attributes,
 * with a generated id and timestamps that are also passed to TimestampedRecord, and a generated
 * Moshi adapter for JSON.
 */
package au.com.melmeren.application.model.geo

import au.com.melmeren.model.TimestampedRecord
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.model.geo.ObjectType
import au.com.melmeren.util.id.IdGenerator
import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Date

@JsonClass(generateAdapter = true)
data class Fence @JvmOverloads constructor(
    override var name: String,
    override var description: String = "",
    var color: String = "",
    var applicationId: String = "",
    var accuracy: Accuracy = Accuracy.High,
    override val id: String = IdGenerator().generate(),
    override var geometry: Geometry,
    override val lastUpdateTime: Date = Date(),
    override val creationTime: Date = Date()
) : ISpatialObject, Serializable,
    TimestampedRecord(recordId = id, creationTime = creationTime) {
    /**
     * Not a constructor parameter, so it is left out of equals, hashCode and copy, and the JSON
     * adapter neither reads nor writes it.
     */
    override val objectType: String = ObjectType.FENCE.obName
}
