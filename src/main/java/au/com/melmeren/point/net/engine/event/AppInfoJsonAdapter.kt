/*
 * Converts AppInfo to and from a JSON object with seven named fields. fromJson reads names in any
 * order through the options table and sends each value to the string, map or nullable-string
 * adapter. It also tracks in mask0 whether sdkVersion, the one parameter with a default, arrived.
 * When sdkVersion is present the constructor is called directly; when it is absent, a reflective
 * constructor that takes the mask builds the object, and that constructor is looked up once and
 * kept in constructorRef. toJson writes the same seven names in a fixed order.
 */
package au.com.melmeren.point.net.engine.event

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppInfoJsonAdapter(moshi: Moshi) : JsonAdapter<AppInfo>() {
    /**
     * Index order matters: selectName returns a field's position in this list, so 0 is
     * customerApplicationId and 6 is sdkVersion, matching the cases in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("customerApplicationId",
            "appBuildVersion", "customEventMetaData", "minSdkVersion", "compileSdkVersion",
            "targetSdkVersion", "sdkVersion")

    /**
     * Shared by the four non-null string fields; fromJson treats a null result from it as an
     * error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "customerApplicationId")

    /**
     * Reads customEventMetaData as a string-to-string map, which must be present and not null.
     */
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
                    String::class.java), emptySet(), "customEventMetaData")

    /**
     * Used for minSdkVersion and compileSdkVersion, the only fields that may be null or absent; in
     * either case they end up null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "minSdkVersion")

    /**
     * Caches the reflective defaults constructor across calls. It is volatile so a lookup made on
     * one thread is seen by others, and two threads racing on first use only repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AppInfo>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(AppInfo)"
    }

    override fun fromJson(reader: JsonReader): AppInfo {
        var customerApplicationId: String? = null
        var appBuildVersion: String? = null
        var customEventMetaData: Map<String, String>? = null
        var minSdkVersion: String? = null
        var compileSdkVersion: String? = null
        var targetSdkVersion: String? = null
        var sdkVersion: String? = null
        // Bit mask of parameters with default values; a bit is cleared once its value is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated name overwrites the earlier value. An explicit null on a required field
            // fails here with unexpectedNull, while an absent field fails after the loop with
            // missingProperty.
            when (reader.selectName(options)) {
                0 -> customerApplicationId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("customerApplicationId",
                                "customerApplicationId", reader)
                1 -> appBuildVersion = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("appBuildVersion", "appBuildVersion",
                                reader)
                2 -> customEventMetaData = mapOfStringStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("customEventMetaData", "customEventMetaData",
                                reader)
                3 -> minSdkVersion = nullableStringAdapter.fromJson(reader)
                4 -> compileSdkVersion = nullableStringAdapter.fromJson(reader)
                5 -> targetSdkVersion = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("targetSdkVersion", "targetSdkVersion",
                                reader)
                6 -> {
                    sdkVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "sdkVersion", "sdkVersion", reader)
                    // Bit 6 is sdkVersion's position among the constructor parameters, and
                    // clearing it tells the constructor a value was supplied; starting from -1
                    // this gives -65.
                    mask0 = mask0 and (1 shl 6).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equality with -65 means only the sdkVersion bit was cleared, so sdkVersion was read.
        // Input without sdkVersion leaves mask0 at -1 and falls through to the reflective path.
        if (mask0 == (1 shl 6).inv()) {
            // Every parameter with a default was read, so the constructor is called directly.
            return AppInfo(
                    customerApplicationId = customerApplicationId ?: throw Util.missingProperty(
                            "customerApplicationId", "customerApplicationId", reader),
                    appBuildVersion = appBuildVersion
                            ?: throw Util.missingProperty("appBuildVersion", "appBuildVersion",
                                    reader),
                    customEventMetaData = customEventMetaData ?: throw Util.missingProperty(
                            "customEventMetaData", "customEventMetaData", reader),
                    minSdkVersion = minSdkVersion,
                    compileSdkVersion = compileSdkVersion,
                    targetSdkVersion = targetSdkVersion ?: throw Util.missingProperty(
                            "targetSdkVersion", "targetSdkVersion", reader),
                    sdkVersion = sdkVersion as String
            )
        }
        // Missing defaults are filled in by the synthetic defaults constructor.
        val localConstructor: Constructor<AppInfo> = this.constructorRef
                ?: AppInfo::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, Map::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // Arguments follow the declared parameters, then the mask and then null for the marker
        // slot. The set bit 6 makes the constructor substitute sdkVersion's default for the null
        // passed here, while required fields still fail with missingProperty.
        return localConstructor.newInstance(
                customerApplicationId ?: throw Util.missingProperty(
                        "customerApplicationId", "customerApplicationId", reader),
                appBuildVersion
                        ?: throw Util.missingProperty("appBuildVersion", "appBuildVersion",
                                reader),
                customEventMetaData ?: throw Util.missingProperty(
                        "customEventMetaData", "customEventMetaData", reader),
                minSdkVersion,
                compileSdkVersion,
                targetSdkVersion ?: throw Util.missingProperty(
                        "targetSdkVersion", "targetSdkVersion", reader),
                sdkVersion,
                mask0,
                null
        )
    }

    /**
     * Emits every field, including the two nullable ones, in the order of options; no mask or
     * default handling applies when writing.
     */
    override fun toJson(writer: JsonWriter, value_: AppInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("customerApplicationId")
        stringAdapter.toJson(writer, value_.customerApplicationId)
        writer.name("appBuildVersion")
        stringAdapter.toJson(writer, value_.appBuildVersion)
        writer.name("customEventMetaData")
        mapOfStringStringAdapter.toJson(writer, value_.customEventMetaData)
        writer.name("minSdkVersion")
        nullableStringAdapter.toJson(writer, value_.minSdkVersion)
        writer.name("compileSdkVersion")
        nullableStringAdapter.toJson(writer, value_.compileSdkVersion)
        writer.name("targetSdkVersion")
        stringAdapter.toJson(writer, value_.targetSdkVersion)
        writer.name("sdkVersion")
        stringAdapter.toJson(writer, value_.sdkVersion)
        writer.endObject()
    }
}
