package au.com.melmeren.point.background

interface RulesProvider {
    fun storeRules(rulesAsJson: String, expiryMillis: Long)
    fun getRulesWithExpiry(): RulesWithExpiry?
    fun clearRules()

    /**
     * Expiry comes back in seconds, while storeRules takes milliseconds.
     */
    data class RulesWithExpiry(val rulesString: String, val expirySeconds: Long)
}
