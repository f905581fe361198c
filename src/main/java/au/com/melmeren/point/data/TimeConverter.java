/*
 * Converts between nullable epoch-millisecond Longs and threeten Instants, passing null through
 * unchanged in both directions.
 */
package au.com.melmeren.point.data;

import org.threeten.bp.Instant;

public final class TimeConverter {

    public Instant toInstant(Long value) {
        if (value != null) {
            // For example, 1000L becomes 1970-01-01T00:00:01Z.
            return Instant.ofEpochMilli(value);
        } else {
            return null;
        }
    }

    public Long fromInstant(Instant value) {
        if (value != null) {
            return value.toEpochMilli();
        } else {
            return null;
        }
    }

}
