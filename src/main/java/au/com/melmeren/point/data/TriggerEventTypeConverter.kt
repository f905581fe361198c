/*
 * Lets Room store a TriggerEvent.Type as text and parse it back by constant name.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.point.net.engine.event.TriggerEvent

class TriggerEventTypeConverter {
    @TypeConverter
    fun toTriggerType(value: String): TriggerEvent.Type {
        // Throws if the stored name matches no current Type constant.
        return TriggerEvent.Type.valueOf(value)
    }

    @TypeConverter
    fun fromTriggerType(type: TriggerEvent.Type): String {
        return type.toString()
    }

}
