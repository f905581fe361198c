package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate

/**
 * Holds information about a particular location.
 *
 * @param latitude the latitude of the location.
 * @param longitude the longitude of the location.
 * @param bearing the bearing of the location.
 * @param speed the speed of the location.
 * @param timeStamp the timestamp of the location.
 */
internal data class LocationInfo(val latitude: Double,
                                 val longitude: Double,
                                 private val speed: Float,
                                 private val bearing: Float,
                                 val timeStamp: Long) : Parcelable {
    /**
     * @param bdLocation an internal location object holding location related criteria.
     */
    internal constructor(bdLocation: LocationUpdate) :
            this(bdLocation.point.latitude,
                    bdLocation.point.longitude,
                    bdLocation.speed,
                    bdLocation.bearing,
                    bdLocation.time)

    /**
     * @return `true` if the bearing information is present.
     */
    fun hasBearing(): Boolean {
        // Missing bearing is stored as -1.0f. The exact float comparison holds because the value
        // is kept unchanged, including through the parcel.
        return bearing != -1.0f
    }

    /**
     * @return `true` if the speed information is present.
     */
    fun hasSpeed(): Boolean {
        // -1.0f marks missing speed, as with bearing. A real reading of exactly -1.0 would read as
        // absent.
        return speed != -1.0f
    }

    /**
     * If `hasBearing` returns `false` then this method returns `0.0`
     *
     * @return the bearing of the location.
     */
    fun getBearing(): Double = if (bearing == -1.0f) 0.0 else bearing.toDouble()

    /**
     * If `hasSpeed` returns `false` then this method returns `0.0`
     *
     * @return the speed of the location.
     */
    fun getSpeed(): Double = if (speed == -1.0f) 0.0 else speed.toDouble()

    /**
     * Prints the raw stored speed and bearing, so a missing value shows as -1.0 rather than the
     * 0.0 the getters return.
     */
    override fun toString(): String =
            "LocationInfo{" +
                "latitude=${latitude}" +
                ", longitude=${longitude}" +
                ", speed=${speed}" +
                ", bearing=${bearing}" +
                ", timeStamp=${timeStamp}" +
                "}"

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order must match createFromParcel: latitude, longitude, speed, bearing, timeStamp.
     * Changing either side shifts every later field.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        out.writeFloat(speed)
        out.writeFloat(bearing)
        out.writeLong(timeStamp)
    }

    companion object CREATOR : Parcelable.Creator<LocationInfo> {
        /**
         * Reads in the same order that writeToParcel writes. The -1.0f markers pass through as
         * they are.
         */
        override fun createFromParcel(parcel: Parcel) = LocationInfo(
                latitude = parcel.readDouble(),
                longitude = parcel.readDouble(),
                speed = parcel.readFloat(),
                bearing = parcel.readFloat(),
                timeStamp = parcel.readLong()
        )

        override fun newArray(size: Int) = arrayOfNulls<LocationInfo?>(size)
    }


}
