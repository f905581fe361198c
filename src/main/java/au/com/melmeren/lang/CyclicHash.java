/*
 * Computes a hash through a subclass's computeHash while recording on each thread the values being
 * hashed. If a value is reached again while its own hash is still being computed, it contributes
 * 0, which lets hashing of self-referencing structures finish.
 */
package au.com.melmeren.lang;

import java.util.HashSet;
import java.util.Set;

public abstract class CyclicHash {
    // Values currently being hashed on this thread, used to stop recursion on cyclic structures.
    private static ThreadLocal<Set<CyclicHash>> inProgress = new ThreadLocal<>();
    public final Object value;

    public CyclicHash(Object value) {
        this.value = value;
    }

    private static Set<CyclicHash> getInProgress() {
        Set<CyclicHash> set = inProgress.get();
        if (set == null) {
            set = new HashSet<>();
            inProgress.set(set);
        }
        return set;
    }

    private static boolean containsMatch(CyclicHash cyclicHash) {
        for (CyclicHash cyclicHash2 : getInProgress()) {
            if (cyclicHash2.sameValue(cyclicHash)) {
                return true;
            }
        }
        return false;
    }

    protected abstract int computeHash(Object obj);

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        return sameValue((CyclicHash) obj);
    }

    private boolean sameValue(CyclicHash cyclicHash) {
        // Matches by identity, not by the value's equals.
        return this.value == cyclicHash.value;
    }

    /**
     * Example: a list holding itself registers itself, recurses into its element, finds the same
     * list in progress, and uses 0 for that element.
     */
    public int safeHash() {
        if (containsMatch(this)) {
            return 0;
        }
        Set<CyclicHash> set = getInProgress();
        set.add(this);
        int hash = computeHash(this.value);
        set.remove(this);
        if (set.size() == 0) {
            inProgress.remove();
        }
        return hash;
    }
}
