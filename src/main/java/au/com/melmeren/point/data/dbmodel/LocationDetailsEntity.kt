package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.LocationDetails
import org.threeten.bp.Instant

/**
 * Persistence entity for the LocationDetails recorded by the SDK
 * @property locationId primary key (auto-generated)
 * @property correspondingTriggerId id of the [FenceExitedEntity] / [FenceEnteredEntity] to which this [LocationDetailsEntity] belongs
 * @property longitude longitude of this location
 * @property latitude latitude of this location
 * @property horizontalAccuracy horizontal accuracy
 * @property time time of recording this location
 * @property altitude altitude
 * @property verticalAccuracy vertical accuracy
 * @property bearing bearing
 * @property speed speed
 */
@Entity(
        tableName = "LOCATION_DETAILS",
        indices = [Index(
                value = arrayOf("correspondingTriggerId"),
                name = "LOCATION_DETAILS_TRIGGER_ID_IDX")],
        foreignKeys = [ForeignKey(
                entity = FenceExitedEntity::class,
                parentColumns = arrayOf("triggerRowId"),
                childColumns = arrayOf("correspondingTriggerId")
                ),
                ForeignKey(
                        entity = FenceEnteredEntity::class,
                        parentColumns = arrayOf("triggerRowId"),
                        childColumns = arrayOf("correspondingTriggerId")
        )])
/**
 * Each row belongs to one trigger through correspondingTriggerId. That column has foreign keys to
 * triggerRowId in both [FenceExitedEntity] and [FenceEnteredEntity], and the index serves lookups
 * by trigger.
 */
data class LocationDetailsEntity(
        val correspondingTriggerId: Long,
        val longitude: Double,
        val latitude: Double,
        val horizontalAccuracy: Float,
        val time: Instant,
        val altitude: Double?,
        val verticalAccuracy: Float?,
        val bearing: Float?,
        val speed: Float?
) {
    // 0 lets Room assign the key on insert. It is declared in the body, so it is excluded from
    // equals, hashCode and copy.
    @PrimaryKey(autoGenerate = true)
    var locationId: Long = 0

    constructor(correspondingTriggerId: Long, location: LocationDetails) :
            this(correspondingTriggerId,
                    location.longitude,
                    location.latitude,
                    location.horizontalAccuracy,
                    location.time,
                    location.altitude,
                    location.verticalAccuracy,
                    location.bearing,
                    location.speed)

    // Drops correspondingTriggerId and locationId, so the returned [LocationDetails] no longer knows
    // which trigger it belonged to.
    fun toLocationDetails(): LocationDetails {
        return LocationDetails(
                longitude,
                latitude,
                horizontalAccuracy,
                time,
                altitude,
                verticalAccuracy,
                bearing,
                speed
        )
    }
}
