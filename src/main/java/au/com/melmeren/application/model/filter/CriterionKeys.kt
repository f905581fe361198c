/*
 * Names the kinds of criterion provider a filter can hold, one constant per key.
 */
package au.com.melmeren.application.model.filter

/**
 * Keys under which criterion providers are set on the filters; each name is the key's text.
 */
enum class CriterionKeys {
    Time, Speed, Bearing, Fences
}
