package au.com.melmeren.model.geo

/**
 * The object type of the object
 */
enum class ObjectType(val obName: String) {
    /**
     * The type of a fence
     */
    FENCE("fence")
}
