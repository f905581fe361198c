/*
 * Holds only a constant; the private constructor stops instances being made.
 */
package au.com.melmeren.point.net.engine;

/**
 * Version of the "bluedot.db" schema that DatabaseHelper creates.
 */
final class DatabaseSchema {
    static final int VERSION = 1;

    private DatabaseSchema() {}
}
