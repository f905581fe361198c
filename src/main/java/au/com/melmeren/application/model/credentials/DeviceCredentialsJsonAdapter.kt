/*
 * Converts DeviceCredentials to and from a JSON object with the string fields apiKey and
 * platformName. Reading matches each key against a fixed option list and skips unknown keys. It
 * builds the object only after the closing brace, so both fields must appear with non-null values.
 * Writing always emits both fields in the same order.
 */
package au.com.melmeren.application.model.credentials

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * DeviceCredentialsJsonAdapter is the generated JsonAdapter for [DeviceCredentials].
 */
class DeviceCredentialsJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceCredentials>() {
	/**
	 * Index order here is what selectName returns below: 0 for apiKey, 1 for platformName, and -1
	 * for anything else.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of(
        "apiKey",
        "platformName")

	private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "apiKey")

	/**
	 * Capacity 39 is the exact length of GeneratedJsonAdapter(DeviceCredentials).
	 */
	override fun toString(): String = buildString(39) {
	    append("GeneratedJsonAdapter(").append("DeviceCredentials").append(')')
    }

	override fun fromJson(reader: JsonReader): DeviceCredentials {
		var apiKey: String? = null
		var platformName: String? = null

		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				// A key that is present with a null value fails here, while a key that never
				// appears fails later at construction. A repeated key keeps its last value.
				0 -> apiKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiKey",
                        "apiKey", reader)
				1 -> platformName = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("platformName", "platformName", reader)
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		return DeviceCredentials(
			apiKey = apiKey ?: throw Util.missingProperty("apiKey", "apiKey", reader),
			platformName = platformName ?: throw Util.missingProperty("platformName", "platformName",
                    reader)
		)
	}

	override fun toJson(writer: JsonWriter, value_: DeviceCredentials?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("apiKey")
		stringAdapter.toJson(writer, value_.apiKey)
		writer.name("platformName")
		stringAdapter.toJson(writer, value_.platformName)
		writer.endObject()
	}
}
