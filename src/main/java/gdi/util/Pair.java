/*
 * An immutable pair of two values that may be null, compared and hashed by both values. The
 * instanceof test lets any Pair match, whatever its type arguments: ("a", 1) equals another ("a",
 * 1) even when the two are declared with different generic types.
 */
package gdi.util;

import java.util.Objects;

/**
 * An immutable pair of two values, equal to another pair with equal values.
 */
public class Pair<A, B> {

    public final A first;
    public final B second;

    public Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
