package gateway;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named legacy question bank of a class, which Tests are read into.
 */
public class Testbank {

    private static final Map<String, Testbank> cache = new ConcurrentHashMap<String, Testbank>();

    private final ClassConf owner;
    private final String name;

    public Testbank(ClassConf owner) {
        this(owner, "");
    }

    public Testbank(ClassConf owner, String name) {
        this.owner = owner;
        this.name = name == null ? "" : name;
        if (owner != null)
            cache.put(owner.getClassId() + "/" + this.name, this);
    }

    public ClassConf getOwner() {
        return owner;
    }

    public String getTestbankName() {
        return name;
    }

    /** Forgets the banks read so far, e.g. when the classes are loaded again. */
    public static void clearCache() {
        cache.clear();
    }
}
