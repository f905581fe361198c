/*
 * Three location precision levels; declared order sets their ordinals, NONE lowest.
 */
package au.com.melmeren.point.net.engine;

/**
 * Simple generic precision settings for location tracking.
 */
enum PrecisionLevel {
    /**
     * NONE is a real level, distinct from null. PrecisionConfig starts at LOW.
     */
    NONE,
    LOW,
    HIGH
}
