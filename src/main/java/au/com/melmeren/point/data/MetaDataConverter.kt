/*
 * Lets Room store a string-to-string map as one JSON text column, using the shared Moshi instance.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types

class MetaDataConverter {

    /**
     * Built once per converter instance from the parameterized Map<String, String> type, so keys
     * and values must both be strings.
     */
    private val adapter: JsonAdapter<Map<String, String>> = DataModule.moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))

    @TypeConverter
    fun toMetaData(value: String): Map<String, String>? {
        return adapter.fromJson(value)
    }
    @TypeConverter
    fun fromMetaData(metaData: Map<String, String>): String{
        return adapter.toJson(metaData)
    }
}
