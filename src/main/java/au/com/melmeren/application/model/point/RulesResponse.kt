package au.com.melmeren.application.model.point

import au.com.melmeren.ruleEngine.model.rule.RuleSet
import au.com.melmeren.util.Version

import com.squareup.moshi.JsonClass

import java.io.Serializable

/**
 * Data container for a rules response.
 *
 * @property rulesSet  The rule set
 * @property version  The version
 *
 * @suppress
 */
@JsonClass(generateAdapter = true)
data class RulesResponse(val rulesSet: RuleSet, val version: Version) : Serializable
