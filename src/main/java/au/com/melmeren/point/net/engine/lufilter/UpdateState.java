/*
 * The accuracy classifications a location fix can be given.
 */
package au.com.melmeren.point.net.engine.lufilter;

/**
 * The state LocationUpdateFilter gives a fix.
 */
public enum UpdateState {
    HighAccuracyReliable,
    HighAccuracyBounce,
    LowAccuracy
}
