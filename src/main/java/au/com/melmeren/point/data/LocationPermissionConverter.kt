/*
 * Lets Room store a LocationPermission as text and read it back by constant name.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.point.net.engine.LocationPermission

class LocationPermissionConverter {

    @TypeConverter
    fun toLocationPermission(value: String): LocationPermission {
        // Throws if the stored text matches no constant, for example after a constant has been
        // renamed.
        return LocationPermission.valueOf(value)
    }

    @TypeConverter
    fun fromLocationPermission(locationPermission: LocationPermission): String{
        return locationPermission.toString()
    }
}
