package au.com.melmeren.util

/**
 * A version as major.minor.build, e.g. Version(16, 1, 0) for "16.1.0".
 */
data class Version(val major: Int, val minor: Int, val build: Int)
