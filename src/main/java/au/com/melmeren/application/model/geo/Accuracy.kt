/*
 * A single constant, so every serialised accuracy reads High.
 */
package au.com.melmeren.application.model.geo

/**
 * Accuracy of a fence; written to JSON by its constant name
 */
enum class Accuracy {
    High
}
