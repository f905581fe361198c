/*
 * Reads and writes a TimeOfDayRange as a JSON object with keys start and interval, where the
 * interval is a double. start is required. When interval is absent, fromJson builds the object
 * through a cached reflective constructor that receives a bit mask of the parameters supplied.
 * toJson writes both keys every time.
 */
package au.com.melmeren.schedule.model.range

import au.com.melmeren.schedule.model.value.TimeOfDay

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class TimeOfDayRangeJsonAdapter(moshi: Moshi) : JsonAdapter<TimeOfDayRange>() {
    private val options: JsonReader.Options = JsonReader.Options.of("start", "interval")

    private val startAdapter: JsonAdapter<TimeOfDay> = moshi.adapter(TimeOfDay::class.java,
            emptySet(), "start")

    private val intervalAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "interval")
    
    /**
     * Looked up on the first read without an interval and reused afterwards; Volatile makes the
     * stored constructor visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<TimeOfDayRange>? = null

    override fun fromJson(reader: JsonReader): TimeOfDayRange {
        var start: TimeOfDay? = null
        // 0.0 is only a placeholder for the reflective path; while bit 1 of the mask is still set,
        // the constructor uses interval's default instead.
        var interval: Double? = 0.0

        // Bit 1 stands for interval, the second constructor parameter; reading start changes no
        // bit.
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
            // start has no mask bit, so both branches check it; an object without start throws
            // missingProperty even if interval is present.
            if (start==null) {
                throw Util.missingProperty("start", "start", reader)
            }
            return TimeOfDayRange(start, interval!!)
        } else {
            // The lookup names the primitive double and int types because the synthetic
            // constructor takes them unboxed, and it ends with the marker type, which is passed as
            // null. Example: {"start": …} leaves mask 0xFFFFFFFF, so 0.0 is passed with bit 1 set.
            val localConstructor: Constructor<TimeOfDayRange> = constructorRef
                    ?: TimeOfDayRange::class.java.getDeclaredConstructor(
                            TimeOfDay::class.java, // start
                            java.lang.Double.TYPE, // interval
                            Integer.TYPE,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            if (start==null) {
                throw Util.missingProperty("start", "start", reader)
            }
            return localConstructor.newInstance(
                    start,
                    interval,
                    mask, // mask0
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value: TimeOfDayRange?) {
        // Null is refused rather than written as JSON null; nullSafe() is needed for nullable
        // values.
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
        return "GeneratedJsonAdapter(TimeOfDayRange)"
    }
}
