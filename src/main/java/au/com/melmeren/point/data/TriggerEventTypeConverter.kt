package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.point.net.engine.event.TriggerEvent

class TriggerEventTypeConverter {
    /**
     * Round-trips only while toString returns the constant name. An unknown stored value throws
     * IllegalArgumentException.
     */
    @TypeConverter
    fun fromJson(value: String): TriggerEvent.Type {
        return TriggerEvent.Type.valueOf(value)
    }

    @TypeConverter
    fun toJson(type: TriggerEvent.Type): String {
        return type.toString()
    }

}
