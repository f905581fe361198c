/*
 * Reads and writes a DateRange as a JSON object with keys start and interval, passing the Date and
 * the double to adapters from the given Moshi instance. Both keys are required, so fromJson calls
 * the DateRange constructor directly, with no bit mask or reflective constructor.
 */
package au.com.melmeren.schedule.model.range

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.util.Date

class DateRangeJsonAdapter(moshi: Moshi) : JsonAdapter<DateRange>() {
    private val options: JsonReader.Options = JsonReader.Options.of("start", "interval")

    private val startAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
            "start")

    private val intervalAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "interval")

    /**
     * Keys may arrive in any order; unknown keys are skipped, and a repeated key keeps its last
     * value.
     */
    override fun fromJson(reader: JsonReader): DateRange {
        var start: Date? = null
        var interval: Double? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    start = startAdapter.fromJson(reader)
                    if (start == null) {
                        throw Util.unexpectedNull("start", "start", reader)
                    }
                }
                1 -> {
                    interval = intervalAdapter.fromJson(reader)
                    if (interval == null) {
                        throw Util.unexpectedNull("interval",
                                "interval", reader)
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Presence is checked only after endObject, so an absent key fails with missingProperty,
        // while an explicit JSON null has already failed with unexpectedNull.
        if (start == null) {
            throw Util.missingProperty("start", "start", reader)
        }
        if (interval == null) {
            throw Util.missingProperty("interval", "interval", reader)
        }
        return DateRange(
                start,
                interval
        )
    }

    override fun toJson(writer: JsonWriter, value: DateRange?) {
        // Null input is refused; writing JSON null needs the adapter wrapped with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order they are listed in options, though fromJson accepts
        // either order.
        writer.beginObject()
        writer.name("start")
        startAdapter.toJson(writer, value.start)
        writer.name("interval")
        // durationSeconds returns interval unchanged, so the written value reads back to the same
        // DateRange through fromJson.
        intervalAdapter.toJson(writer, value.durationSeconds)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(DateRange)"
    }
}
