/*
 * Renaming a constant changes its JSON name and breaks matching on stored config values.
 */
package au.com.melmeren.model

/**
 * The remote config's use case, which selects the location engine's accuracy modes. JSON holds the
 * enum name.
 */
enum class UseCaseType {
    DEFAULT,
    RETAIL,
    AUTOMOTIVE,
}
