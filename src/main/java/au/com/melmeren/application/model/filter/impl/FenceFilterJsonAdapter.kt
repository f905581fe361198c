/*
 * Reads and writes FenceFilter as a JSON object of nine fields. Reading collects each field into a
 * nullable local and records in a bit mask which defaulted constructor parameters arrived. It then
 * calls the direct constructor when all five arrived, or the Kotlin synthetic defaults constructor
 * otherwise. Two more fields, cachedCriterionProviderKeys and lastEvaluation, are not constructor
 * parameters and are assigned to the built object afterwards. Writing always emits all nine
 * fields.
 */
package au.com.melmeren.application.model.filter.impl

import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.ISpatialObject
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * FenceFilterJsonAdapter is the generated JsonAdapter for [FenceFilter].
 */
internal class FenceFilterJsonAdapter(moshi: Moshi) : JsonAdapter<FenceFilter>() {
	@Volatile
	private var constructorRef: Constructor<FenceFilter>? = null

	/**
	 * Positions 0 to 8 are the selectName indices handled in fromJson, so reordering these names
	 * changes which branch each key takes.
	 */
	private val  options: JsonReader.Options = JsonReader.Options.of(
        "fence",
        "name",
        "id",
        "filterType",
        "criterionProviderKey",
        "fences",
        "spatialObject",
        "cachedCriterionProviderKeys",
        "lastEvaluation")

	private val  fenceAdapter: JsonAdapter<Fence> = moshi.adapter(Fence::class.java,
            emptySet(), "fence")

	private val  stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "name")

	private val  setOfFenceAdapter: JsonAdapter<Set<Fence>> =
            moshi.adapter(Types.newParameterizedType(Set::class.java, Fence::class.java),
            emptySet(), "fences")

	private val  iSpatialObjectAdapter: JsonAdapter<ISpatialObject> =
            moshi.adapter(ISpatialObject::class.java, emptySet(), "spatialObject")

    /**
     * MutableSet::class.java and Set::class.java are both java.util.Set, so this adapter matches
     * the Set<String> type it is stored as.
     */
    private val  mutableSetOfStringAdapter: JsonAdapter<Set<String>> =
            moshi.adapter(Types.newParameterizedType(MutableSet::class.java,
            String::class.java), emptySet(), "cachedCriterionProviderKeys")

	private val  booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "lastEvaluation")

	/**
	 * Capacity 33 is the exact length of GeneratedJsonAdapter(FenceFilter).
	 */
	override fun toString(): String = buildString(33) {
	    append("GeneratedJsonAdapter(").append("FenceFilter").append(')')
    }

	override fun fromJson(reader: JsonReader): FenceFilter {
		var fence: Fence? = null
		var name: String? = null
		var id: String? = null
		var filterType: String? = null
		var criterionProviderKey: String? = null
		var fences: Set<Fence>? = null
		var spatialObject: ISpatialObject? = null
		// Starts with every bit set. Bits 2 to 6 stand for id, filterType, criterionProviderKey,
		// fences and spatialObject, and each bit is cleared when its key is read. A bit still set
		// tells the defaults constructor to compute that parameter's default value.
		var mask0 = -1
		var cachedCriterionProviderKeys: Set<String>? = null
		var lastEvaluation: Boolean? = null

		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				// fence and name have no defaults, so no mask bit is cleared for them. A null
				// value throws here, and an absent key throws at construction.
				0 -> fence = fenceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fence",
                        "fence", reader)
				1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
				2 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    // 0xfffffffb clears bit 2 (value 4), marking id as supplied.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
				3 -> {
                    filterType = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("filterType", "filterType", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
				4 -> {
                    criterionProviderKey = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("criterionProviderKey", "criterionProviderKey",
                            reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
				5 -> {
                    fences = setOfFenceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fences",
                            "fences", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
				6 -> {
                    spatialObject = iSpatialObjectAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("spatialObject", "spatialObject", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
				// These two keys are not constructor arguments and leave the mask unchanged.
				7 -> cachedCriterionProviderKeys = mutableSetOfStringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("cachedCriterionProviderKeys",
                        "cachedCriterionProviderKeys", reader)
				8 -> lastEvaluation = booleanAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("lastEvaluation", "lastEvaluation", reader)
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					// Unknown keys are dropped together with their whole value, including any
					// nested object or array.
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// 0xffffff83 is the mask with bits 2 to 6 all cleared, so equality means every defaulted
		// parameter came from JSON. For example, if only fences is missing, bit 5 stays set,
		// giving 0xffffffa3. The reflective path then builds fences as a set holding fence.
		val result = if (mask0 == 0xffffff83.toInt()) {
			// All parameters with defaults are set, invoke the constructor directly
			FenceFilter(
				fence = fence ?: throw Util.missingProperty("fence", "fence", reader),
				name = name ?: throw Util.missingProperty("name", "name", reader),
				id = id as String,
				filterType = filterType as String,
				criterionProviderKey = criterionProviderKey as String,
				fences = fences as Set<Fence>,
				spatialObject = spatialObject as ISpatialObject
			)
		} else {
			// Reflectively invoke the synthetic defaults constructor
			@Suppress("UNCHECKED_CAST")
			val localConstructor: Constructor<FenceFilter> = this.constructorRef ?:
                    FenceFilter::class.java.getDeclaredConstructor(Fence::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                Set::class.java, ISpatialObject::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
			// The mask goes in as the extra int argument and null fills the
			// DefaultConstructorMarker slot. Null locals for missing defaulted fields are ignored
			// because their mask bits are set.
			localConstructor.newInstance(
				fence ?: throw Util.missingProperty("fence", "fence", reader),
				name ?: throw Util.missingProperty("name", "name", reader),
				id,
				filterType,
				criterionProviderKey,
				fences,
				spatialObject,
				mask0,
				null
			)
		}
		// If a key was absent from the JSON, the newly built filter keeps the value it already
		// holds.
		result.cachedCriterionProviderKeys = cachedCriterionProviderKeys ?:
                result.cachedCriterionProviderKeys
		result.lastEvaluation = lastEvaluation ?: result.lastEvaluation
		return result
	}

	/**
	 * Every field is written, including the two assigned after construction. Output read back
	 * through fromJson therefore clears all five mask bits and takes the direct-constructor path.
	 */
	override fun toJson(writer: JsonWriter, value_: FenceFilter?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("fence")
		fenceAdapter.toJson(writer, value_.fence)
		writer.name("name")
		stringAdapter.toJson(writer, value_.name)
		writer.name("id")
		stringAdapter.toJson(writer, value_.id)
		writer.name("filterType")
		stringAdapter.toJson(writer, value_.filterType)
		writer.name("criterionProviderKey")
		stringAdapter.toJson(writer, value_.criterionProviderKey)
		writer.name("fences")
		setOfFenceAdapter.toJson(writer, value_.fences)
		writer.name("spatialObject")
		iSpatialObjectAdapter.toJson(writer, value_.spatialObject)
        writer.name("cachedCriterionProviderKeys")
        mutableSetOfStringAdapter.toJson(writer, value_.cachedCriterionProviderKeys)
		writer.name("lastEvaluation")
		booleanAdapter.toJson(writer, value_.lastEvaluation)
		writer.endObject()
	}
}
