/*
 * Mutable holder for one value, which starts as null unless the constructor is given one.
 */
package au.com.melmeren.lang;

public final class ValueHolder<T> {
    private T value = null;

    public ValueHolder() {
    }

    public ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        if (this.value == null) {
            // Empty holders return null, not the text "null".
            return null;
        }
        return this.value.toString();
    }

    public void setValue(T value) {
        this.value = value;
    }
}
