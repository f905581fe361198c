/*
 * Holds a set of Rule objects together with a valid date range, an optional valid area, and an id
 * and creation time passed to TimestampedRecord. When these are omitted, a new id comes from
 * IdGenerator and the current time is used. Iterating a RuleSet walks its rules set directly.
 */
package au.com.melmeren.ruleEngine.model.rule

import au.com.melmeren.lang.EqualityUtils
import au.com.melmeren.model.TimestampedRecord
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.schedule.model.range.DateRange
import au.com.melmeren.util.id.IdGenerator
import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Date

/**
 * A set of [Rule]s with a valid date range and an optional valid area.
 */
@JsonClass(generateAdapter = true)
class RuleSet
constructor(
        val rules: Set<Rule> = hashSetOf(),
        val validDateRange: DateRange = DateRange(Date(), 0.0),
        val validArea: Geometry? = null,
        override val id: String = IdGenerator().generate(),
        override val creationTime: Date = Date()
) : TimestampedRecord(id, creationTime), Iterable<Rule>, Serializable {

    // Equality is decided by id, validArea, validDateRange and the rules compared through
    // EqualityUtils.setsEqual. creationTime is ignored, so two copies that differ only in creation
    // time are equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is RuleSet) return false

        // The scalar fields are checked before the set comparison, so a mismatched id returns
        // false without walking the rules.
        return when {
            id != other.id -> false
            validArea != other.validArea -> false
            validDateRange != other.validDateRange -> false
            else -> EqualityUtils.setsEqual(rules, other.rules)
        }
    }

    // Mixes the same four fields that equals compares, leaving out creationTime, and multiplies by
    // 31 at each step.
    override fun hashCode(): Int {
        var result = rules.hashCode()
        result = 31 * result + validDateRange.hashCode()
        result = 31 * result + (validArea?.hashCode() ?: 0)
        result = 31 * result + id.hashCode()
        return result
    }

    override fun iterator(): Iterator<Rule> = rules.iterator()

    override fun toString(): String =
        "RuleSet(rules=$rules, validDateRange=$validDateRange, validArea=$validArea, id=$id, creationTime=$creationTime)"
}
