/*
 * Immutable holder of two booleans, set once in the constructor and read through getFirst and
 * getSecond.
 */
package types;

/**
 * A pair object wrapping two boolean values.
 */
public final class BooleanPair {
    private final boolean first;
    private final boolean second;

    public BooleanPair(boolean first, boolean second) {
        this.second = second;
        this.first = first;
    }

    public final boolean getSecond() {
        return this.second;
    }

    public final boolean getFirst() {
        return this.first;
    }
}
