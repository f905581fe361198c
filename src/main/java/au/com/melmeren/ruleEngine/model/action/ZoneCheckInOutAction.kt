package au.com.melmeren.ruleEngine.model.action

import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Record when a zone was arrived at or left.
 *
 * @property checkOut whether this is a check-out rather than a check-in.
 * @property notifyApplication whether the application is notified.
 * @property suppressionSeconds period, in seconds, for which repeated deliveries are suppressed.
 * @property zoneId the ID of the zone.
 * @property zoneName the name of the zone.
 * @property zoneDescription the description of the zone.
 */
@JsonClass(generateAdapter = true)
class ZoneCheckInOutAction (
    val checkOut: Boolean,
    val notifyApplication: Boolean,
    val suppressionSeconds: Double = 0.0,
    val zoneId: String,
    val zoneName: String,
    val zoneDescription: String,
    override val actionType: String = ActionType.ZONE_CHECK_IN_OUT_ACTION.jsonName
) : RuleAction(actionType), Serializable {

    /** @suppress */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ZoneCheckInOutAction) return false

        if (checkOut != other.checkOut) return false
        if (notifyApplication != other.notifyApplication) return false
        // compareTo gives a total order, so NaN equals NaN and 0.0 differs from -0.0. This matches
        // Double.hashCode, keeping equals and hashCode consistent.
        if (suppressionSeconds.compareTo(other.suppressionSeconds) != 0) return false
        if (zoneId != other.zoneId) return false
        if (zoneName != other.zoneName) return false
        if (zoneDescription != other.zoneDescription) return false
        if (actionType != other.actionType) return false

        return true
    }
    /** @suppress */
    override fun hashCode(): Int {
        // Combines every field that equals compares, in the same order, each step multiplying by
        // 31. A field added to equals must also be added here.
        var result = if (checkOut) 1 else 0
        result = 31 * result + (if (notifyApplication) 1 else 0)
        result = 31 * result + suppressionSeconds.hashCode()
        result = 31 * result + zoneId.hashCode()
        result = 31 * result + zoneName.hashCode()
        result = 31 * result + zoneDescription.hashCode()
        result = 31 * result + actionType.hashCode()
        return result
    }
    /** @suppress */
    override fun toString(): String {
        // Lists every property, actionType included, in constructor order.
        return "ZoneCheckInOutAction(checkOut=$checkOut, notifyApplication=$notifyApplication, " +
                "suppressionSeconds=$suppressionSeconds, zoneId=$zoneId, zoneName=$zoneName, " +
                "zoneDescription=$zoneDescription, actionType=$actionType)"
    }
}
