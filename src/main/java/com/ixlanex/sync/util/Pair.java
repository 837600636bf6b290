/*
 * Holds two values of any types, fixed at construction. No equals or hashCode is defined, so two
 * pairs compare by identity.
 */
package com.ixlanex.sync.util;

/**
 * Two values held together.
 */
public class Pair<A, B> {

    private final A value1;
    private final B value2;

    public Pair(A value1, B value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    public A getValue1() {
        return value1;
    }

    public B getValue2() {
        return value2;
    }

    @Override
    public String toString() {
        return "Pair[" + value1 + ", " + value2 + "]";
    }
}
