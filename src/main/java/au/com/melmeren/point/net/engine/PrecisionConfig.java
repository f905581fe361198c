package au.com.melmeren.point.net.engine;

/**
 * Holds the current {@link LocationPriority}.
 * <p>
 * The level is static so that all instances share one setting.
 */
class PrecisionConfig {

    /**
     * This is static, so setLevel on any instance changes the level seen by all instances; it
     * starts at LOW.
     */
    private static LocationPriority level = LocationPriority.LOW;

    /**
     * Gets the current precision used by location priority.
     *
     * @return current precision.
     */
    public LocationPriority getLevel() {
        return level;
    }

    /**
     * Set the shared precision level.
     *
     * @param newLevel new priority config.
     */
    public void setLevel(LocationPriority newLevel) {
        level = newLevel;
    }

    /**
     * Compares enum values; a null argument gives false.
     */
    public boolean matches(LocationPriority priority) {
        return level.equals(priority);
    }
}
