/*
 * Holds two final references that compare by value. Two pairs are equal when both slots match,
 * with null equal only to null, and hashCode mixes the slots the same way so pairs can serve as
 * map or set keys.
 */
package com.fensalor.util;

/**
 * Two values, equal to another pair holding equal values.
 */
public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> make(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) obj;
        return (first == null ? p.first == null : first.equals(p.first))
            && (second == null ? p.second == null : second.equals(p.second));
    }

    /**
     * Multiplies the first hash by 31 and adds the second, so (a, b) and (b, a) usually hash
     * apart; a null slot counts as 0.
     */
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) * 31
            + (second == null ? 0 : second.hashCode());
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
