/*
 * Compares two objects through a subclass's valuesEqual while keeping a per-thread record of the
 * pairs being compared, so comparing self-referencing structures ends instead of recursing
 * forever. isEqualTo settles identity and null cases itself, treats a pair already in progress as
 * equal, and otherwise registers the pair, delegates, and unregisters it.
 */
package au.com.melmeren.lang;

import java.util.HashSet;
import java.util.Set;

public abstract class CyclicEquality {
    // Pairs currently being compared on this thread, used to stop recursion on cyclic structures.
    private static ThreadLocal<Set<CyclicEquality>> inProgress = new ThreadLocal<>();
    public final Object first;
    public final Object second;

    public CyclicEquality(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Pairs match by identity in either order, so (a, b) matches (b, a).
     */
    private boolean matchesPair(CyclicEquality cyclicEquality) {
        return (this.first == cyclicEquality.first && this.second == cyclicEquality.second) || (this.second == cyclicEquality.first && this.first == cyclicEquality.second);
    }

    private static Set<CyclicEquality> getInProgress() {
        Set<CyclicEquality> set = inProgress.get();
        if (set == null) {
            set = new HashSet<>();
            inProgress.set(set);
        }
        return set;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        return matchesPair((CyclicEquality) obj);
    }

    /**
     * Example: lists A and B each contain themselves; comparing (A, B) registers the pair, the
     * nested comparison of the elements meets (A, B) again, containsMatch returns true, and the
     * result depends only on the other elements.
     */
    public boolean isEqualTo() {
        if (this.first == this.second) {
            return true;
        }
        if ((this.first == null) != (this.second == null)) {
            return false;
        }
        if (this.first == null && this.second == null) {
            return true;
        }
        if (containsMatch(this)) {
            return true;
        }
        Set<CyclicEquality> set = getInProgress();
        set.add(this);
        boolean equal = valuesEqual(this.first, this.second);
        set.remove(this);
        // Dropping the ThreadLocal once the outermost comparison finishes leaves nothing stored on
        // the thread.
        if (set.size() == 0) {
            inProgress.remove();
        }
        return equal;
    }

    private static boolean containsMatch(CyclicEquality cyclicEquality) {
        for (CyclicEquality cyclicEquality2 : getInProgress()) {
            if (cyclicEquality2.matchesPair(cyclicEquality)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only called with two non-null, non-identical objects.
     */
    protected abstract boolean valuesEqual(Object obj, Object obj2);
}
