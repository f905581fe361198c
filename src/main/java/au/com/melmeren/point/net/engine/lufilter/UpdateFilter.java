/*
 * A single-method predicate that decides whether a LocationUpdate is delivered.
 */
package au.com.melmeren.point.net.engine.lufilter;

public interface UpdateFilter {
    /**
     * @return true when the update is to be delivered.
     */
    boolean filter(LocationUpdate lu);
}
