package au.com.melmeren.ruleEngine.model.rule

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.model.geo.Point
import au.com.melmeren.point.data.DataModule
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Destination data attached to a [Rule].
 *
 * @property name Name of the destination
 * @property address nullable. Address of the destination
 * @property destinationId Identifier of the destination
 * @property location Location of the destination
 */
@JsonClass(generateAdapter = true)
class Destination(
    val name: String,
    val address: String?,
    val destinationId: String,
    val location: Point
) : Serializable, Parcelable {
    /**
     * Converts this object to a JSON string representation.
     *
     * @return A JSON string representing this object.
     */
    fun toJson(): String {
        val jsonAdapter = DataModule.moshi.adapter(Destination::class.java)
        return jsonAdapter.toJson(this)
    }

    /**
     * Uses the shared Moshi adapter, so the text carries the same field names as
     * DestinationJsonAdapter writes.
     */
    override fun toString(): String {
        return toJson()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match DestinationCreator.createFromParcel exactly. Reordering either
     * side misreads every later field, including the Point that follows.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(address)
        out.writeString(destinationId)
        location.writeToParcel(out, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Destination> = DestinationCreator()
    }

    class DestinationCreator : Parcelable.Creator<Destination> {
        override fun createFromParcel(parcel: Parcel): Destination {
            // name and destinationId are non-null, so a null string read for either throws
            // NullPointerException here. Only address may come back null.
            return Destination(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                Point.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Destination?> {
            return arrayOfNulls(size)
        }

    }
}
