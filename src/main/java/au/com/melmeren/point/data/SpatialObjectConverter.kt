/*
 * Lets Room store an ISpatialObject as JSON text through the shared Moshi instance.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.model.geo.ISpatialObject

class SpatialObjectConverter {

    /**
     * Resolved through spatialObjectFactory, so the stored JSON carries an "objectType" label, and
     * only Fence can be read or written.
     */
    private val spatialObjectAdapter = DataModule.moshi.adapter(ISpatialObject::class.java)

    @TypeConverter
    fun toSpatialObject(value: String) : ISpatialObject? {
        return spatialObjectAdapter.fromJson(value)
    }

    @TypeConverter
    fun fromSpatialObject(iSpatialObject: ISpatialObject): String{
        return spatialObjectAdapter.toJson(iSpatialObject)
    }
}
