package au.com.melmeren.point.net.engine;

import java.io.Serializable;

/**
 * An inclusive range of long numbers.
 *
 */
final class LongRange implements Serializable {

    /**
     * of() always sets minStart equal to minEnd and maxStart equal to maxEnd. All four fields
     * still feed equals, hashCode and toString.
     */
    private final long minStart;
    private final long minEnd;
    private final long maxStart;
    private final long maxEnd;

    private LongRange(long minStart, long minEnd, long maxStart, long maxEnd) {
        this.minStart = minStart;
        this.minEnd = minEnd;
        this.maxStart = maxStart;
        this.maxEnd = maxEnd;
    }

    /**
     * Define a range.
     * @param min starting value for range.
     * @param max ending value for range.
     * @return a new range.
     */
    public static LongRange of(long min, long max) {
        // Equal bounds are allowed: of(5, 5) contains only 5, while of(6, 5) throws.
        if (min > max) {
            throw new IllegalArgumentException("Minimum value must be less than maximum value");
        }
        return new LongRange(min, min, max, max);
    }

    /**
     * Range minimum.
     * @return The minimum value for this range.
     */
    public long getMinStart() {
        return minStart;
    }

    /**
     * Range maximum.
     * @return The maximum value for this range.
     */
    public long getMaxEnd() {
        return maxEnd;
    }

    /**
     * Determines if another number is a member of this range.
     * <p>
     * This is an inclusive comparison.
     * @param other other value to test against range.
     * @return If the range contains the other value.
     */
    public boolean contains(long other) {
        // Both ends are inclusive: of(1, 3) contains 1, 2 and 3, but not 0 or 4.
        return other >= getMinStart() && other <= getMaxEnd();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else {
            if (obj instanceof LongRange) {
                LongRange other = (LongRange) obj;
                return this.minStart == other.minStart &&
                        this.minEnd == other.minEnd &&
                        this.maxStart == other.maxStart &&
                        this.maxEnd == other.maxEnd;
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        long hash = minStart + minEnd << (int) (minEnd + 16L) >> (int) (maxStart + 48L) << (int) (maxStart + 32L)
                >> (int) (32L + maxEnd) << (int) (maxEnd + 48L) >> 16;
        // Folds the 64-bit value into an int by XOR-ing its two halves, the same way Long.hashCode
        // does.
        return (int) (hash ^ (hash >>> 32));
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(minStart);
        // Paired values print once, so of(1, 3) gives "1 - 3".
        if (minStart != minEnd) {
            buf.append('/').append(minEnd);
        }
        buf.append(" - ").append(maxStart);
        if (maxStart != maxEnd) {
            buf.append('/').append(maxEnd);
        }
        return buf.toString();
    }
}
