package au.com.melmeren.point.background

interface RulesProvider {
    fun storeRules(rulesAsJson: String, expirySeconds: Long)
    fun getRulesWithExpiry(): RulesWithExpiry?
    fun clearRules()

    /**
     * Expiry comes back in seconds, as storeRules takes it.
     */
    data class RulesWithExpiry(val rulesString: String, val expirySeconds: Long)
}
