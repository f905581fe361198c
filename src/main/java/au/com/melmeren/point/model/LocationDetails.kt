/*
 * Holds one position fix and carries it across Android parcels and JSON. Coordinates, horizontal
 * accuracy and time are required, while altitude, vertical accuracy, bearing and speed are
 * optional. A secondary constructor copies a LocationUpdate field by field. writeToParcel and the
 * nested Creator must handle the same fields in the same order, with an int flag before each
 * optional field. Equality and hashing cover all eight fields.
 */
package au.com.melmeren.point.model

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import com.squareup.moshi.JsonClass
import org.threeten.bp.Instant

@JsonClass(generateAdapter = true)
class LocationDetails(
    val longitude: Double,
    val latitude: Double,
    val horizontalAccuracy: Float,
    val time: Instant,
    val altitude: Double? = null,
    val verticalAccuracy: Float? = null,
    val bearing: Float? = null,
    val speed: Float? = null
) : Parcelable {

    constructor(location: LocationUpdate) : this(
        longitude = location.point.longitude,
        latitude = location.point.latitude,
        horizontalAccuracy = location.accuracy,
        time = Instant.ofEpochMilli(location.time),
        altitude = location.altitude,
        verticalAccuracy = location.altitudeAccuracy,
        bearing = location.bearing,
        speed = location.speed
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocationDetails) return false
        // Required numbers use compareTo rather than ==, so NaN equals NaN and 0.0 differs from
        // -0.0, matching how their hashCode treats them.
        if (longitude.compareTo(other.longitude) != 0) return false
        if (latitude.compareTo(other.latitude) != 0) return false
        if (horizontalAccuracy.compareTo(other.horizontalAccuracy) != 0) return false
        if (time != other.time) return false
        if (altitude != other.altitude) return false
        if (verticalAccuracy != other.verticalAccuracy) return false
        if (bearing != other.bearing) return false
        if (speed != other.speed) return false
        return true
    }

    override fun hashCode(): Int {
        var result = longitude.hashCode()
        result = result * 31 + latitude.hashCode()
        result = result * 31 + horizontalAccuracy.hashCode()
        result = result * 31 + time.hashCode()
        // Each step multiplies the running hash by 31 before adding the next field; a null
        // optional field adds 0.
        result = result * 31 + (altitude?.hashCode() ?: 0)
        result = result * 31 + (verticalAccuracy?.hashCode() ?: 0)
        result = result * 31 + (bearing?.hashCode() ?: 0)
        result = result * 31 + (speed?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LocationDetails(longitude=$longitude, latitude=$latitude, horizontalAccuracy=$horizontalAccuracy, " +
            "time=$time, altitude=$altitude, verticalAccuracy=$verticalAccuracy, bearing=$bearing, speed=$speed)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(longitude)
        dest.writeDouble(latitude)
        dest.writeFloat(horizontalAccuracy)
        // The time goes in as a Serializable object, so the reader has to cast it back to Instant.
        dest.writeSerializable(time)
        // Each optional field is preceded by 1 when present and 0 when null; a null altitude
        // writes only the int 0, while an altitude of 12.5 writes 1 and then 12.5.
        if (altitude == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeDouble(altitude)
        }
        if (verticalAccuracy == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeFloat(verticalAccuracy)
        }
        if (bearing == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeFloat(bearing)
        }
        if (speed == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeFloat(speed)
        }
    }

    class Creator : Parcelable.Creator<LocationDetails> {

        /**
         * Named arguments are evaluated in written order, so the reads consume the parcel in the
         * sequence writeToParcel produced; each optional field reads its flag and reads a value
         * only when the flag is non-zero.
         */
        override fun createFromParcel(source: Parcel): LocationDetails {
            return LocationDetails(
                longitude = source.readDouble(),
                latitude = source.readDouble(),
                horizontalAccuracy = source.readFloat(),
                time = source.readSerializable() as Instant,
                altitude = if (source.readInt() == 0) null else source.readDouble(),
                verticalAccuracy = if (source.readInt() == 0) null else source.readFloat(),
                bearing = if (source.readInt() == 0) null else source.readFloat(),
                speed = if (source.readInt() == 0) null else source.readFloat()
            )
        }

        override fun newArray(size: Int): Array<LocationDetails?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocationDetails> = Creator()
    }

}
