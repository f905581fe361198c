/*
 * Shared static retry count, five by default and not final.
 */
package au.com.melmeren.point.net.engine;

abstract class Limits {
    static int maxRetries = 5;
}
