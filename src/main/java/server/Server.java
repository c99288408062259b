package server;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide output streams and a store of objects kept for a limited time under a generated
 * key, so that one request can hand an object to a later one.
 */
public class Server {

    public static PrintStream err = System.err;

    public static PrintStream debug = System.out;

    private static final Map<String, Object[]> persisted = new ConcurrentHashMap<String, Object[]>();

    /**
     * Keeps obj for ms milliseconds and returns the key that restores it.
     */
    public static String persist(Object obj, int ms) {
        purge();
        String key = getPersistKey();
        persisted.put(key, new Object[] {obj, Long.valueOf(ms), Long.valueOf(System.currentTimeMillis() + ms)});
        return key;
    }

    /**
     * Returns the object kept under key, or null once it has expired. With touch, the object's
     * time starts anew.
     */
    public static Object restore(String key, boolean touch) {
        purge();
        if (key == null)
            return null;
        Object[] entry = persisted.get(key);
        if (entry == null)
            return null;
        if (touch)
            entry[2] = Long.valueOf(System.currentTimeMillis() + ((Long) entry[1]).longValue());
        return entry[0];
    }

    /** A new unique key. */
    public static String getPersistKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void purge() {
        long now = System.currentTimeMillis();
        for (Iterator<Object[]> it = persisted.values().iterator(); it.hasNext();) {
            if (((Long) it.next()[2]).longValue() < now)
                it.remove();
        }
    }
}
