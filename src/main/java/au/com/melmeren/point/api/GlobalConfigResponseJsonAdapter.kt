/*
 * Reads and writes GlobalConfigResponse as a JSON object with three string fields, in the shape of
 * Moshi's generated adapters. Reading matches each key against the fixed options table by index,
 * so the branches of the when must stay in the same order as the names in options. Every field is
 * required and non-null: a JSON null for any of them, or a key missing from the object, throws a
 * JsonDataException naming the field and the reader's path. Writing always emits all three keys in
 * a fixed order.
 */
package au.com.melmeren.point.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GlobalConfigResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GlobalConfigResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("pointApiUrl",
            "notificationUrl", "sdkConfigUrl")

    /**
     * One String adapter is reused for all three fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "pointApiUrl")

    override fun fromJson(reader: JsonReader): GlobalConfigResponse {
        reader.beginObject()
        var pointApiUrl: String? = null
        var notificationUrl: String? = null
        var sdkConfigUrl: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> pointApiUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "pointApiUrl", "pointApiUrl", reader)
                1 -> notificationUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "notificationUrl", "notificationUrl", reader)
                2 -> sdkConfigUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "sdkConfigUrl", "sdkConfigUrl", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name and its value must both be skipped to keep the reader aligned, so
                    // an extra key such as "version": 2 is simply ignored.
                    reader.skipValue()
                }
            }
        }
        // Duplicate keys are not rejected; a later value overwrites the earlier one before the
        // required-field checks below.
        reader.endObject()
        return GlobalConfigResponse(
                pointApiUrl = pointApiUrl ?: throw Util.missingProperty("pointApiUrl",
                        "pointApiUrl", reader),
                notificationUrl = notificationUrl ?: throw Util.missingProperty("notificationUrl",
                        "notificationUrl", reader),
                sdkConfigUrl = sdkConfigUrl ?: throw Util.missingProperty("sdkConfigUrl",
                        "sdkConfigUrl", reader)
        )
    }

    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("GlobalConfigResponse").append(')') }

    override fun toJson(writer: JsonWriter, value_: GlobalConfigResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pointApiUrl")
        stringAdapter.toJson(writer, value_.pointApiUrl)
        writer.name("notificationUrl")
        stringAdapter.toJson(writer, value_.notificationUrl)
        writer.name("sdkConfigUrl")
        stringAdapter.toJson(writer, value_.sdkConfigUrl)
        writer.endObject()
    }
}
