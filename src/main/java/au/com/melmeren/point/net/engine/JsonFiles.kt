package au.com.melmeren.point.net.engine

import au.com.melmeren.point.data.DataModule
import com.squareup.moshi.JsonAdapter
import okio.buffer
import okio.sink
import okio.source
import java.io.File
import java.io.IOException
import java.lang.reflect.Type

/**
 * Reads and writes JSON files through the shared Moshi instance, turning failures into printed
 * stack traces.
 */
internal object JsonFiles {
    fun <T> writeJson(value: T, type: Type, file: File) {
        try {
            // The adapter is looked up from a Type, so generic values need a full parameterized
            // type.
            val jsonAdapter: JsonAdapter<T> = DataModule.moshi.adapter(type)
            file.sink().buffer().use { sink -> jsonAdapter.toJson(sink, value) }
        } catch (e: IOException) {
            // Write errors are only printed, and the caller gets no sign of failure.
            e.printStackTrace()
        }
    }

    /**
     * Reads and parses a JSON file
     * @return The object the file was parsed into, or null if unable to read or parse the file
     */
    fun <T> readJson(file: File, type: Type): T? {
        return try {
            val jsonAdapter: JsonAdapter<T> = DataModule.moshi.adapter(type)
            // An empty file gives null without calling the parser. nullSafe lets a literal JSON
            // null decode to null.
            file.source().buffer().use { source ->
                if (source.exhausted()) null else jsonAdapter.nullSafe().fromJson(source)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
