package com.tallezo.velrenor.gateway.cache.base;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A cache of values by key whose Computable decides on each compute whether the held value still
 * stands (the Computable reads and puts the held values itself). Threads that compute the same
 * key at the same time share one run of the Computable.
 */
public class Memorizer<A, V> {

    private final Computable<A, V> computable;
    private final Map<A, V> values = new ConcurrentHashMap<A, V>();
    private final Map<A, FutureTask<V>> running = new ConcurrentHashMap<A, FutureTask<V>>();

    public Memorizer(Computable<A, V> computable) {
        this.computable = computable;
    }

    public V compute(final A arg) throws InterruptedException {
        FutureTask<V> task = new FutureTask<V>(new Callable<V>() {
            public V call() throws InterruptedException {
                return computable.compute(arg);
            }
        });
        FutureTask<V> other = ((ConcurrentHashMap<A, FutureTask<V>>) running).putIfAbsent(arg, task);
        if (other == null) {
            other = task;
            try {
                task.run();
            } finally {
                running.remove(arg, task);
            }
        }
        try {
            return other.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof InterruptedException)
                throw (InterruptedException) cause;
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        }
    }

    public V get(A key) {
        return key == null ? null : values.get(key);
    }

    public V put(A key, V value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }

    public V remove(A key) {
        return values.remove(key);
    }

    public Set<Map.Entry<A, V>> entrySet() {
        return values.entrySet();
    }
}
