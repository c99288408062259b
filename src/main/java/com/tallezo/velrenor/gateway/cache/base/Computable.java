package com.tallezo.velrenor.gateway.cache.base;

/**
 * A value computed from an argument, as a Memorizer runs it.
 */
public interface Computable<A, V> {
    V compute(A arg) throws InterruptedException;
}
