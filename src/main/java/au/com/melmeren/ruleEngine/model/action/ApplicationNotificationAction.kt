/*
 * Rule action that carries string key/value data for an app notification; equality, hashing and
 * printing all use both fields, and Moshi reads and writes it through its generated adapter.
 */
package au.com.melmeren.ruleEngine.model.action

import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Send notifications to your mobile app.
 *
 * @property customData custom key/value data carried by the action.
 */
@JsonClass(generateAdapter = true)
class ApplicationNotificationAction (
    val customData: Map<String, String> = mapOf(),
    override val actionType: String = ActionType.APPLICATION_NOTIFICATION.jsonName
) : RuleAction(actionType), Serializable {
    /** @suppress */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApplicationNotificationAction) return false

        if (customData != other.customData) return false
        // actionType counts too, so equal customData with a different actionType is not equal.
        if (actionType != other.actionType) return false

        return true
    }
    /** @suppress */
    override fun hashCode(): Int {
        var result = customData.hashCode()
        // Folds both field hashes with multiplier 31, keeping hashes equal wherever equals holds.
        result = 31 * result + actionType.hashCode()
        return result
    }
    /** @suppress */
    override fun toString(): String {
        return "ApplicationNotificationAction(customData=$customData, actionType=$actionType)"
    }
}
