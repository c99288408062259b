/*
 * Wraps a java.util.UUID in a serializable holder and converts lists between the two types in
 * either direction, keeping element order.
 */
package gateway.question.xml.uid;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class UID implements Serializable {
    private static final long serialVersionUID = 1L;
    private UUID val;

    public UID() {
    }

    public UID(UUID uuid) {
        this.val = uuid;
    }

    public static Vector<UID> toUIDs(List<UUID> ls) {
        Vector<UID> ret = null;
        int n;
        // A null or empty list yields null, not an empty Vector, in both converters, so callers
        // must check for null.
        if (ls != null && (n = ls.size()) != 0) {
            ret = new Vector<UID>();
            ret.setSize(n);
            for (int i = 0; i < n; i++) {
                ret.setElementAt(new UID(ls.get(i)), i);
            }
        }
        return ret;
    }

    public static Vector<UUID> toUUIDs(List<UID> ls) {
        Vector<UUID> ret = null;
        int n;
        if (ls != null && (n = ls.size()) != 0) {
            ret = new Vector<UUID>();
            ret.setSize(n);
            for (int i = 0; i < n; i++) {
                ret.setElementAt(ls.get(i).getVal(), i);
            }
        }
        return ret;
    }

    public UUID getVal() {
        return val;
    }

    public void setVal(UUID val) {
        this.val = val;
    }

    @Override
    public String toString() {
        // Requires val to be set; the no-argument constructor leaves it null.
        return this.val.toString();
    }
}
