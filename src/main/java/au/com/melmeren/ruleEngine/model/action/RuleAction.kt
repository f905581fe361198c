package au.com.melmeren.ruleEngine.model.action

import java.io.Serializable

abstract class RuleAction(open val actionType: String) : Serializable {
    /**
     * Action types, each with the name used for it in JSON
     */
    enum class ActionType(val jsonName: String) {
        /**
         * jsonName is the text matched in JSON, so changing it changes which JSON values map to
         * each type.
         */
        APPLICATION_NOTIFICATION("applicationNotification"),
        ZONE_CHECK_IN_OUT_ACTION("zoneCheckInOut")
    }
}
