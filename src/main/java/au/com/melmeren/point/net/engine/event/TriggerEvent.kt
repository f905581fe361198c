/*
 * Defines a sealed family of event records that Android can pass between components in a Parcel
 * and that Moshi can turn into JSON. Each subclass fixes its own Type and carries the shared
 * application state, event instant and local time string, and some subclasses add fence or tempo
 * details. A subclass writes itself to a Parcel field by field, and its Creator reads the same
 * fields back in the same order, so the two halves of each pair must change together. List fields
 * travel as an element count followed by that many records. The two fence events can also render
 * themselves to JSON through the shared Moshi instance.
 */
package au.com.melmeren.point.net.engine.event

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.data.DataModule
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.toLocalEventTimeString
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonClass
import org.threeten.bp.Instant
import java.util.UUID

/**
 * The Class represents the Trigger Event
 * @see FenceEnteredEvent
 * @see FenceExitedEvent
 * @see TempoUpdateEvent
 * @see TempoStopEvent
 * @see GeoTriggerStartEvent
 * @see SdkInitEvent
 * @see GeoTriggerStopEvent
 */
sealed class TriggerEvent(
    val eventType: Type,
    open val applicationState: AppState,
    open val eventTime: Instant,
    open val localEventTime: String
) : Parcelable {


    @JsonClass(generateAdapter = true)
    data class GeoTriggerStartEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = toLocalEventTimeString(eventTime = eventTime)
    ) : TriggerEvent(TriggerEvent.Type.GEO_TRIGGER_START, applicationState, eventTime, localEventTime) {

        /**
         * Rebuilds the event in the order writeToParcel writes it: the AppState record, then the
         * serialized Instant, then the local time string.
         */
        class Creator : Parcelable.Creator<GeoTriggerStartEvent> {
            /**
             * The casts need a non-null Instant and a non-null string at these positions, and they
             * throw otherwise. Explicit arguments are passed here, so the constructor defaults
             * never run on unparcelling.
             */
            override fun createFromParcel(parcel: Parcel) = GeoTriggerStartEvent(
                AppState.CREATOR.createFromParcel(parcel),
                parcel.readSerializable() as Instant,
                parcel.readString() as String
            )

            /**
             * Gives back an array of the requested length with every slot null, which Parcel fills
             * when it reads typed arrays.
             */
            override fun newArray(size: Int): Array<GeoTriggerStartEvent?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Zero means the parcel holds no special objects such as file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * This write order is the contract that Creator.createFromParcel reads back. A new field
         * must go at the same position in both methods.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            applicationState.writeToParcel(out, flags)
            out.writeSerializable(eventTime)
            out.writeString(localEventTime)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<GeoTriggerStartEvent> = Creator()
        }
    }


    /**
     * Has the same fields and Parcel layout as GeoTriggerStartEvent. Only the fixed Type,
     * SDK_INIT, is different.
     */
    @JsonClass(generateAdapter = true)
    data class SdkInitEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = toLocalEventTimeString(eventTime = eventTime)
    ) : TriggerEvent(TriggerEvent.Type.SDK_INIT, applicationState, eventTime, localEventTime) {

        class Creator : Parcelable.Creator<SdkInitEvent> {
            override fun createFromParcel(parcel: Parcel) = SdkInitEvent(
                AppState.CREATOR.createFromParcel(parcel),
                parcel.readSerializable() as Instant,
                parcel.readString() as String
            )

            override fun newArray(size: Int): Array<SdkInitEvent?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            applicationState.writeToParcel(out, flags)
            out.writeSerializable(eventTime)
            out.writeString(localEventTime)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SdkInitEvent> = Creator()
        }
    }

    /**
     * Has the same fields and Parcel layout as GeoTriggerStartEvent, with the fixed Type
     * GEO_TRIGGER_STOP.
     */
    @JsonClass(generateAdapter = true)
    data class GeoTriggerStopEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = toLocalEventTimeString(eventTime = eventTime)
    ) : TriggerEvent(TriggerEvent.Type.GEO_TRIGGER_STOP, applicationState, eventTime, localEventTime) {

        class Creator : Parcelable.Creator<GeoTriggerStopEvent> {
            override fun createFromParcel(parcel: Parcel) = GeoTriggerStopEvent(
                AppState.CREATOR.createFromParcel(parcel),
                parcel.readSerializable() as Instant,
                parcel.readString() as String
            )

            override fun newArray(size: Int): Array<GeoTriggerStopEvent?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            applicationState.writeToParcel(out, flags)
            out.writeSerializable(eventTime)
            out.writeString(localEventTime)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<GeoTriggerStopEvent> = Creator()
        }
    }

    /**
     * The overridden fenceId and fenceName come from the FenceEntered interface. The two lists are
     * declared only here and are parcelled with their lengths written first.
     */
    @JsonClass(generateAdapter = true)
    data class FenceEnteredEvent(
        override val fenceId: UUID, override val fenceName: String, val locations: List<LocationDetails>,
        val crossedFences: List<CrossedFence>, override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = toLocalEventTimeString(eventTime = eventTime)
    ) :
        TriggerEvent(TriggerEvent.Type.FENCE_ENTERED, applicationState, eventTime, localEventTime), FenceEntered {

        class Creator : Parcelable.Creator<FenceEnteredEvent> {
            override fun createFromParcel(parcel: Parcel): FenceEnteredEvent {
                val fenceId = parcel.readSerializable() as UUID
                val fenceName = parcel.readString()
                // This count says how many LocationDetails records follow. A count of zero skips
                // the loop and leaves an empty list.
                val size = parcel.readInt()
                val locations: MutableList<LocationDetails> = mutableListOf()
                for (i in 0 until size) {
                    val locationDetails = LocationDetails.CREATOR.createFromParcel(parcel)
                    locations.add(locationDetails)
                }

                // The crossed-fence count sits right after the last location record, so it can
                // only be read once every location has been taken from the parcel.
                val crossedFencesSize = parcel.readInt()
                val crossedFences: MutableList<CrossedFence> = mutableListOf()
                for (i in 0 until crossedFencesSize) {
                    val crossedFence = CrossedFence.CREATOR.createFromParcel(parcel)
                    crossedFences.add(crossedFence)
                }

                // The shared fields come last for this event, after both lists, which is the
                // reverse of the simple events where AppState comes first.
                val applicationState = AppState.CREATOR.createFromParcel(parcel)
                val eventTime = parcel.readSerializable() as Instant
                val localEventTime = parcel.readString()

                return FenceEnteredEvent(
                    fenceId, fenceName as String, locations, crossedFences,
                    applicationState,
                    eventTime,
                    localEventTime as String
                )
            }

            override fun newArray(size: Int): Array<FenceEnteredEvent?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The layout is fenceId, fenceName, location count, each location, crossed-fence count,
         * each crossed fence, AppState, eventTime, localEventTime. For example, two locations and
         * no crossed fences write int 2, two LocationDetails records, int 0, then the AppState
         * record.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeSerializable(fenceId)
            out.writeString(fenceName)

            out.writeInt(locations.size)
            locations.forEach { locationDetails ->
                locationDetails.writeToParcel(out, flags)
            }

            // Crossed Fences
            out.writeInt(crossedFences.size)
            crossedFences.forEach { crossedFence ->
                crossedFence.writeToParcel(out, flags)
            }

            applicationState.writeToParcel(out, flags)

            out.writeSerializable(eventTime)
            out.writeString(localEventTime)
        }


        /**
         * Asks for the adapter of the sealed base type rather than of FenceEnteredEvent. The JSON
         * is whatever the TriggerEvent adapter registered on DataModule.moshi produces for this
         * instance.
         */
        fun toJson(): String {
            return DataModule.moshi.adapter(TriggerEvent::class.java).toJson(this)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<FenceEnteredEvent> = Creator()
        }
    }

    /**
     * Adds the exit measurements distance, distanceRequired and dwellTime, all overriding
     * FenceExited members, plus a locations list. It has no crossed-fence list.
     */
    @JsonClass(generateAdapter = true)
    data class FenceExitedEvent(
        override val fenceId: UUID, override val fenceName: String, override val distance: Double,
        override val distanceRequired: Double,
        override val dwellTime: Long, val locations: List<LocationDetails>, override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = toLocalEventTimeString(eventTime = eventTime)
    ) :
        TriggerEvent(
            TriggerEvent.Type.FENCE_EXITED, applicationState, eventTime, localEventTime
        ), FenceExited {

        class Creator : Parcelable.Creator<FenceExitedEvent> {
            override fun createFromParcel(parcel: Parcel): FenceExitedEvent {
                val fenceId = parcel.readSerializable() as UUID
                val fenceName = parcel.readString()
                // Parcels carry no type tags. These two doubles and the long must be read in the
                // exact order they were written, or the values shift into the wrong fields without
                // any error.
                val distance = parcel.readDouble()
                val distanceRequired = parcel.readDouble()
                val dwellTime = parcel.readLong()
                val size = parcel.readInt()
                val locations: MutableList<LocationDetails> = mutableListOf()
                for (i in 0 until size) {
                    val locationDetails = LocationDetails.CREATOR.createFromParcel(parcel)
                    locations.add(locationDetails)
                }

                val applicationState = AppState.CREATOR.createFromParcel(parcel)
                val eventTime = parcel.readSerializable() as Instant
                val localEventTime = parcel.readString()

                return FenceExitedEvent(
                    fenceId, fenceName as String, distance, distanceRequired, dwellTime, locations,
                    applicationState,
                    eventTime, localEventTime as String
                )
            }

            override fun newArray(size: Int): Array<FenceExitedEvent?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The layout is fenceId, fenceName, distance, distanceRequired, dwellTime, location count,
         * each location, then the shared AppState, eventTime and localEventTime.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeSerializable(fenceId)
            out.writeString(fenceName)
            out.writeDouble(distance)
            out.writeDouble(distanceRequired)
            out.writeLong(dwellTime)
            out.writeInt(locations.size)
            locations.forEach { locationDetails ->
                locationDetails.writeToParcel(out, flags)
            }

            applicationState.writeToParcel(out, flags)

            out.writeSerializable(eventTime)
            out.writeString(localEventTime)
        }

        /**
         * Uses the same base-type adapter lookup as FenceEnteredEvent.toJson.
         */
        fun toJson(): String {
            return DataModule.moshi.adapter(TriggerEvent::class.java).toJson(this)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<FenceExitedEvent> = Creator()
        }
    }

    /**
     * destinationId is a plain String, not a UUID. It is written with writeString rather than
     * writeSerializable.
     */
    @JsonClass(generateAdapter = true)
    data class TempoUpdateEvent(
        override val destinationId: String, val locations: List<LocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = toLocalEventTimeString(eventTime = eventTime)
    ) :
        TriggerEvent(
            TriggerEvent.Type.TEMPO_UPDATE, applicationState, eventTime, localEventTime
        ), TempoUpdate {

        class Creator : Parcelable.Creator<TempoUpdateEvent> {
            override fun createFromParcel(parcel: Parcel): TempoUpdateEvent {
                // destinationId leads the parcel, ahead of the location count.
                val destinationId = parcel.readString() as String
                val size = parcel.readInt()
                val locations: MutableList<LocationDetails> = mutableListOf()
                for (i in 0 until size) {
                    val locationDetails = LocationDetails.CREATOR.createFromParcel(parcel)
                    locations.add(locationDetails)
                }

                val applicationState = AppState.CREATOR.createFromParcel(parcel)
                val eventTime = parcel.readSerializable() as Instant
                val localEventTime = parcel.readString() as String

                return TempoUpdateEvent(
                    destinationId, locations, applicationState, eventTime,
                    localEventTime
                )
            }

            override fun newArray(size: Int): Array<TempoUpdateEvent?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The layout is destinationId, location count, each location, AppState, eventTime,
         * localEventTime. It matches the reads in Creator.createFromParcel step for step.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(destinationId)
            out.writeInt(locations.size)
            locations.forEach { locationDetails ->
                locationDetails.writeToParcel(out, flags)
            }

            applicationState.writeToParcel(out, flags)

            out.writeSerializable(eventTime)
            out.writeString(localEventTime)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<TempoUpdateEvent> = Creator()
        }
    }

    /**
     * Records why a tempo session stopped for a destination. The reason travels as one StopReason
     * constant.
     */
    @JsonClass(generateAdapter = true)
    data class TempoStopEvent(
        override val destinationId: String, override val stopReason: StopReason,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = toLocalEventTimeString(eventTime = eventTime)
    ) :
        TriggerEvent(
            TriggerEvent.Type.TEMPO_STOP, applicationState, eventTime, localEventTime
        ), TempoStop {

        /**
         * Each constant holds a camelCase reason string. The Parcel form uses the constant's name,
         * not this string.
         */
        enum class StopReason(val reason: String) {
            TEMPO_NOT_ENABLED("tempoNotEnabled"),
            INVALID_DESTINATION_ID("invalidDestinationId"),
            STOPPED_BY_APP("stoppedByCustomerApp"),
            EXPIRED("expired"),
            SDK_LOGOUT("sdkLogout")
        }

        class Creator : Parcelable.Creator<TempoStopEvent> {
            override fun createFromParcel(parcel: Parcel): TempoStopEvent {
                val destinationId = parcel.readString() as String
                // valueOf matches the constant name that writeToParcel stored, and it throws
                // IllegalArgumentException for any other text. Renaming a constant therefore
                // changes what can be read back.
                val reason = StopReason.valueOf(parcel.readString() as String)
                val applicationState = AppState.CREATOR.createFromParcel(parcel)
                val eventTime = parcel.readSerializable() as Instant
                val localEventTime = parcel.readString() as String

                return TempoStopEvent(
                    destinationId, reason, applicationState, eventTime,
                    localEventTime
                )
            }

            override fun newArray(size: Int): Array<TempoStopEvent?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(destinationId)
            // Writes name, not reason, so that valueOf in the Creator can restore the constant.
            out.writeString(stopReason.name)

            applicationState.writeToParcel(out, flags)

            out.writeSerializable(eventTime)
            out.writeString(localEventTime)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<TempoStopEvent> = Creator()
        }
    }

    /**
     * Has the same fields and Parcel layout as GeoTriggerStartEvent, with the fixed Type
     * SDK_RESET.
     */
    @JsonClass(generateAdapter = true)
    data class SdkResetEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = toLocalEventTimeString(eventTime = eventTime)
    ) : TriggerEvent(TriggerEvent.Type.SDK_RESET, applicationState, eventTime, localEventTime) {

        class Creator : Parcelable.Creator<SdkResetEvent> {
            override fun createFromParcel(parcel: Parcel) = SdkResetEvent(
                AppState.CREATOR.createFromParcel(parcel),
                parcel.readSerializable() as Instant,
                parcel.readString() as String
            )

            override fun newArray(size: Int): Array<SdkResetEvent?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            applicationState.writeToParcel(out, flags)
            out.writeSerializable(eventTime)
            out.writeString(localEventTime)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SdkResetEvent> = Creator()
        }
    }

    /**
     * Has one constant per subclass in this file, and each subclass passes its own constant as
     * eventType to the base constructor. eventType is not open, so no subclass can override it.
     * jsonName is not read anywhere in this file.
     */
    enum class Type(val jsonName: String) {
        FENCE_ENTERED("fenceEntered"), FENCE_EXITED("fenceExited"),
        TEMPO_UPDATE("tempoUpdate"), TEMPO_STOP("tempoStop"),
        SDK_INIT("sdkInit"), SDK_RESET("sdkReset"),
        GEO_TRIGGER_START("geoTriggerStart"), GEO_TRIGGER_STOP("geoTriggerStop")
    }
}
