package au.com.melmeren.lang;

/**
 * Mutable box for a single value, which may be null.
 */
public final class ValueHolder {
    private Object value = null;

    public ValueHolder() {
    }

    public ValueHolder(Object obj) {
        this.value = obj;
    }

    public Object getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        Object obj = this.value;
        // Returns null, not the string "null", when nothing is held.
        if (obj == null) {
            return null;
        }
        return obj.toString();
    }

    public void setValue(Object obj) {
        this.value = obj;
    }
}
