package server;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that hand back their keys in the order they were first put.
 */
public class OrderedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final Set<Object> order;

    public OrderedProperties(int initialCapacity) {
        super();
        order = new LinkedHashSet<Object>(Math.max(initialCapacity, 16));
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        order.add(key);
        return super.put(key, value);
    }

    /** Puts the value only where the key has none or an empty one. */
    public synchronized void putIfEmpty(String key, String value) {
        if (getProperty(key, "").length() == 0) {
            put(key, value);
        }
    }

    @Override
    public synchronized Object remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        order.clear();
        super.clear();
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(new LinkedHashSet<Object>(order));
    }

    @Override
    public Set<Object> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<Object>(order));
    }
}
