package au.com.melmeren.point.net.engine;

/**
 * Holds the current {@link PrecisionLevel}.
 * <p>
 * The level is static so that all instances share one setting.
 */
class PrecisionConfig {

    /**
     * This is static, so setLevel on any instance changes the level seen by all instances; it
     * starts at LOW.
     */
    private static PrecisionLevel level = PrecisionLevel.LOW;

    /**
     * Gets the current precision used by location priority.
     *
     * @return current precision.
     */
    public PrecisionLevel getLevel() {
        return level;
    }

    /**
     * Set the shared precision level.
     *
     * @param newLevel new priority config.
     */
    public void setLevel(PrecisionLevel newLevel) {
        level = newLevel;
    }

    /**
     * Compares enum values; a null argument gives false.
     */
    public boolean matches(PrecisionLevel priority) {
        return level.equals(priority);
    }
}
