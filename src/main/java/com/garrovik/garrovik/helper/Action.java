package com.garrovik.garrovik.helper;

/**
 * An action on two values, kept to be run later.
 */
public interface Action<A, B> {
    void invoke(A a, B b);
}
