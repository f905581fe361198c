/*
 * Reads and writes RulesResponse as a JSON object with two keys, delegating the values to Moshi's
 * RuleSet and Version adapters. fromJson gathers both values in any order, skips unknown keys and
 * requires both; toJson writes them back under the same names.
 */
package au.com.melmeren.application.model.point

import au.com.melmeren.ruleEngine.model.rule.RuleSet
import au.com.melmeren.util.Version

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RulesResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RulesResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "rulesSet",
        "version")

    private val ruleSetAdapter: JsonAdapter<RuleSet> = moshi.adapter(RuleSet::class.java,
        emptySet(), "rulesSet")

    private val versionAdapter: JsonAdapter<Version> = moshi.adapter(Version::class.java,
        emptySet(), "version")

    /**
     * 35 is the exact length of the result: 21 characters of prefix, 13 of the class name and one
     * parenthesis.
     */
    override fun toString(): String =
        buildString(35) {
            append("GeneratedJsonAdapter(").append("RulesResponse").append(')')
        }

    /**
     * Both properties are required: an explicit JSON null throws via unexpectedNull while reading,
     * and an absent key throws via missingProperty after endObject. A repeated key keeps the last
     * value.
     */
    override fun fromJson(reader: JsonReader): RulesResponse {
        var rulesSet: RuleSet? = null
        var version: Version? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // The index follows options: 0 is rulesSet, 1 is version, and -1 is any other name,
            // whose value is skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> rulesSet = ruleSetAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rulesSet",
                    "rulesSet", reader)
                1 -> version = versionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                    "version", reader)
            }
        }
        reader.endObject()
        return RulesResponse(
            rulesSet ?: throw Util.missingProperty("rulesSet", "rulesSet", reader),
            version ?: throw Util.missingProperty("version", "version", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RulesResponse?) {
        // Null is rejected here; wrapping the adapter with nullSafe() is how null values get
        // written.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("rulesSet")
        ruleSetAdapter.toJson(writer, value_.rulesSet)
        writer.name("version")
        versionAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
