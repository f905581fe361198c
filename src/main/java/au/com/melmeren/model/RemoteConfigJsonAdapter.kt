/*
 * Reads and writes RemoteConfig as a flat JSON object of twelve keys, passing each value to a
 * field adapter that Moshi supplies when this adapter is built. fromJson walks the object once,
 * stores each recognised value in a local and clears that key's bit in mask0, skipping any key it
 * does not know. If every key was seen, it calls the primary constructor. Otherwise it calls
 * Kotlin's synthetic defaults constructor, so absent keys take RemoteConfig's declared defaults.
 * The order of options, the branch numbers, the mask bits, the reflective parameter list and the
 * newInstance arguments all follow the constructor's parameter order and must change together.
 */
package au.com.melmeren.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteConfigJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteConfig>() {
    /**
     * selectName returns a key's position in this list. That position is both the when branch
     * number and the bit cleared in mask0, so index i maps to bit 1 shl i. For example, tempo is
     * index 6 and clears bit 64.
     */
    private val options = JsonReader.Options.of(
        "applicationLoggingEnabled",
        "checkoutDistanceAccuracy",
        "checkoutTimeAccuracy",
        "enableAlarmClock",
        "filteringEnabled",
        "heartbeat",
        "tempo",
        "trackingOnGpsAccuracyThreshold",
        "triggeringOnGpsAccuracyThreshold",
        "triggeringOnWifiAccuracyThreshold",
        "useCaseType",
        "remoteConfigUpdateInterval"
    )

    /**
     * This one adapter is reused for all three Boolean keys: applicationLoggingEnabled,
     * enableAlarmClock and filteringEnabled.
     */
    private val applicationLoggingEnabledAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "applicationLoggingEnabled")

    /**
     * This one adapter serves all five Double keys, from checkoutDistanceAccuracy through
     * triggeringOnWifiAccuracyThreshold.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "checkoutDistanceAccuracy")

    private val heartbeatAdapter: JsonAdapter<HeartBeatConfig> =
        moshi.adapter(HeartBeatConfig::class.java, emptySet(), "heartbeat")

    private val tempoAdapter: JsonAdapter<TempoConfig> =
        moshi.adapter(TempoConfig::class.java, emptySet(), "tempo")

    private val useCaseTypeAdapter: JsonAdapter<UseCaseType> =
        moshi.adapter(UseCaseType::class.java, emptySet(), "useCaseType")

    private val remoteConfigUpdateIntervalAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "remoteConfigUpdateInterval")

    @Volatile
    private var constructorRef: Constructor<RemoteConfig>? = null

    override fun fromJson(reader: JsonReader): RemoteConfig? {
        // These starting values are only placeholders. A local whose key never appears keeps its
        // bit set, and the defaults constructor ignores the placeholder in that position.
        var applicationLoggingEnabled: Boolean? = false
        var checkoutDistanceAccuracy: Double? = 0.0
        var checkoutTimeAccuracy: Double? = 0.0
        var enableAlarmClock: Boolean? = false
        var filteringEnabled: Boolean? = false
        var heartbeat: HeartBeatConfig? = null
        var tempo: TempoConfig? = null
        var trackingOnGpsAccuracyThreshold: Double? = 0.0
        var triggeringOnGpsAccuracyThreshold: Double? = 0.0
        var triggeringOnWifiAccuracyThreshold: Double? = 0.0
        var useCaseType: UseCaseType? = null
        var remoteConfigUpdateInterval: Int? = 0
        // 0.inv() is -1, with every bit set. Each key read clears its own bit, so the bits still
        // set at the end mark the keys that fall back to defaults.
        var mask0 = 0.inv()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // Each branch throws if the field adapter returns null, so a JSON null never
                // reaches a non-null property. A repeated key overwrites the earlier value and
                // clears a bit that is already clear.
                0 -> {
                    applicationLoggingEnabled = applicationLoggingEnabledAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("applicationLoggingEnabled", "applicationLoggingEnabled", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    checkoutDistanceAccuracy = doubleAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("checkoutDistanceAccuracy", "checkoutDistanceAccuracy", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    checkoutTimeAccuracy = doubleAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("checkoutTimeAccuracy", "checkoutTimeAccuracy", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    enableAlarmClock = applicationLoggingEnabledAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("enableAlarmClock", "enableAlarmClock", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    filteringEnabled = applicationLoggingEnabledAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("filteringEnabled", "filteringEnabled", reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    // The nested object is parsed entirely by heartbeatAdapter; this branch only
                    // checks the result for null.
                    heartbeat = heartbeatAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("heartbeat", "heartbeat", reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    tempo = tempoAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("tempo", "tempo", reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    trackingOnGpsAccuracyThreshold = doubleAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("trackingOnGpsAccuracyThreshold",
                                    "trackingOnGpsAccuracyThreshold", reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    triggeringOnGpsAccuracyThreshold = doubleAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("triggeringOnGpsAccuracyThreshold",
                                    "triggeringOnGpsAccuracyThreshold", reader)
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    triggeringOnWifiAccuracyThreshold = doubleAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("triggeringOnWifiAccuracyThreshold",
                                    "triggeringOnWifiAccuracyThreshold", reader)
                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    useCaseType = useCaseTypeAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("useCaseType", "useCaseType", reader)
                    mask0 = mask0 and 1024.inv()
                }
                11 -> {
                    remoteConfigUpdateInterval = remoteConfigUpdateIntervalAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("remoteConfigUpdateInterval", "remoteConfigUpdateInterval", reader)
                    mask0 = mask0 and 2048.inv()
                }
            }
        }
        reader.endObject()
        // -4096 is -1 with the low twelve bits cleared, meaning all twelve keys were read. If only
        // tempo was missing, mask0 would be -4096 plus 64, or -4032, and the else branch would
        // run.
        if (mask0 == -4096) {
            return RemoteConfig(
                    applicationLoggingEnabled = applicationLoggingEnabled!!,
                    checkoutDistanceAccuracy = checkoutDistanceAccuracy!!,
                    checkoutTimeAccuracy = checkoutTimeAccuracy!!,
                    enableAlarmClock = enableAlarmClock!!,
                    filteringEnabled = filteringEnabled!!,
                    heartbeat = heartbeat!!,
                    tempo = tempo!!,
                    trackingOnGpsAccuracyThreshold = trackingOnGpsAccuracyThreshold!!,
                    triggeringOnGpsAccuracyThreshold = triggeringOnGpsAccuracyThreshold!!,
                    triggeringOnWifiAccuracyThreshold = triggeringOnWifiAccuracyThreshold!!,
                    useCaseType = useCaseType!!,
                    remoteConfigUpdateInterval = remoteConfigUpdateInterval!!
            )
        } else {
            // Missing fields are filled in by the synthetic defaults constructor
            var constructorRef = this.constructorRef
            if (constructorRef == null) {
                // The parameter list gives the twelve property types in constructor order, then an
                // Int for the mask, then the DefaultConstructorMarker. Twelve properties fit in
                // one 32-bit mask, so a single Int is enough.
                constructorRef = RemoteConfig::class.java.getDeclaredConstructor(
                        Boolean::class.javaPrimitiveType,
                        Double::class.javaPrimitiveType,
                        Double::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType,
                        HeartBeatConfig::class.java,
                        TempoConfig::class.java,
                        Double::class.javaPrimitiveType,
                        Double::class.javaPrimitiveType,
                        Double::class.javaPrimitiveType,
                        UseCaseType::class.java,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = constructorRef
            }
            // The arguments follow the same order. mask0 tells the constructor which positions to
            // replace with defaults, so for mask -4032 the null tempo placeholder becomes
            // TempoConfig(). The trailing null fills the marker slot.
            return constructorRef.newInstance(
                    applicationLoggingEnabled,
                    checkoutDistanceAccuracy,
                    checkoutTimeAccuracy,
                    enableAlarmClock,
                    filteringEnabled,
                    heartbeat,
                    tempo,
                    trackingOnGpsAccuracyThreshold,
                    triggeringOnGpsAccuracyThreshold,
                    triggeringOnWifiAccuracyThreshold,
                    useCaseType,
                    remoteConfigUpdateInterval,
                    mask0,
                    null
            )
        }
    }

    /**
     * 34 is the exact length of GeneratedJsonAdapter(RemoteConfig).
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(")
        append("RemoteConfig")
        append(')')
    }

    override fun toJson(writer: JsonWriter, value_: RemoteConfig?) {
        // Rejects null instead of writing JSON null; wrapping the adapter with nullSafe() is how a
        // nullable value gets written.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All twelve keys are written every time, in options order, even when a value equals its
        // default. Derived getters such as motionThreshold are not written.
        writer.beginObject()
        writer.name("applicationLoggingEnabled")
        applicationLoggingEnabledAdapter.toJson(writer, value_.applicationLoggingEnabled)
        writer.name("checkoutDistanceAccuracy")
        doubleAdapter.toJson(writer, value_.checkoutDistanceAccuracy)
        writer.name("checkoutTimeAccuracy")
        doubleAdapter.toJson(writer, value_.checkoutTimeAccuracy)
        writer.name("enableAlarmClock")
        applicationLoggingEnabledAdapter.toJson(writer, value_.enableAlarmClock)
        writer.name("filteringEnabled")
        applicationLoggingEnabledAdapter.toJson(writer, value_.filteringEnabled)
        writer.name("heartbeat")
        heartbeatAdapter.toJson(writer, value_.heartbeat)
        writer.name("tempo")
        tempoAdapter.toJson(writer, value_.tempo)
        writer.name("trackingOnGpsAccuracyThreshold")
        doubleAdapter.toJson(writer, value_.trackingOnGpsAccuracyThreshold)
        writer.name("triggeringOnGpsAccuracyThreshold")
        doubleAdapter.toJson(writer, value_.triggeringOnGpsAccuracyThreshold)
        writer.name("triggeringOnWifiAccuracyThreshold")
        doubleAdapter.toJson(writer, value_.triggeringOnWifiAccuracyThreshold)
        writer.name("useCaseType")
        useCaseTypeAdapter.toJson(writer, value_.useCaseType)
        writer.name("remoteConfigUpdateInterval")
        remoteConfigUpdateIntervalAdapter.toJson(writer, value_.remoteConfigUpdateInterval)
        writer.endObject()
    }
}
