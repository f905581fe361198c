/*
 * Reads and writes a CalendarDateRange as a JSON object with keys start and interval, using
 * adapters from the given Moshi instance. start must be present. interval may be left out, in
 * which case fromJson builds the object through a cached reflective constructor that takes a bit
 * mask of the parameters supplied. toJson always writes both keys.
 */
package au.com.melmeren.schedule.model.range

import au.com.melmeren.schedule.model.value.CalendarDate

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class CalendarDateRangeJsonAdapter(moshi: Moshi) : JsonAdapter<CalendarDateRange>() {
    private val options: JsonReader.Options = JsonReader.Options.of("start", "interval")

    private val startAdapter: JsonAdapter<CalendarDate> = moshi.adapter(CalendarDate::class.java,
            emptySet(), "start")

    private val intervalAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "interval")
    
    @Volatile
    private var constructorRef: Constructor<CalendarDateRange>? = null

    override fun fromJson(reader: JsonReader): CalendarDateRange {
        var start: CalendarDate? = null
        // Starts at 0 so the reflective path has a value to pass when the key is absent; the set
        // mask bit then makes the constructor use interval's default instead.
        var interval: Int? = 0

        // Only bit 1, for interval, is ever cleared; bit 0 for start stays set, because start is
        // checked separately after the object ends.
        var mask = 0xFFFFFFFF.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    start = startAdapter.fromJson(reader)
                    if (start == null) {
                        throw Util.unexpectedNull("start",
                                "start", reader)
                    }
                }
                1 -> {
                    interval = intervalAdapter.fromJson(reader)
                    if (interval == null) {
                        throw Util.unexpectedNull("interval",
                                "interval", reader)
                    } else {
                        mask = mask and 0xFFFFFFFD.toInt()
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The interval was present, so the primary constructor can be used directly
        if (mask == 0xFFFFFFFD.toInt()) {
            // start is checked on both branches because its key never changes the mask; a missing
            // start throws missingProperty even when interval was given.
            if (start ==null) {
                throw Util.missingProperty("start", "start", reader)
            }
            return CalendarDateRange(start, interval!!)
        } else {
            // Example: {"start": …} alone leaves mask 0xFFFFFFFF, so interval is passed as 0 with
            // bit 1 set. The constructor is looked up once and then cached in constructorRef.
            val localConstructor: Constructor<CalendarDateRange> = constructorRef ?:
            CalendarDateRange::class.java.getDeclaredConstructor(
                    CalendarDate::class.java, // start
                    Int::class.javaPrimitiveType, // interval
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            if (start ==null) {
                throw Util.missingProperty("start", "start", reader)
            }
            return localConstructor.newInstance(
                    start,
                    interval,
                    mask, // mask0
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value: CalendarDateRange?) {
        // This adapter never writes JSON null; nullable values need nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("start")
        startAdapter.toJson(writer, value.start)
        writer.name("interval")
        intervalAdapter.toJson(writer, value.interval)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(CalendarDateRange)"
    }
}
