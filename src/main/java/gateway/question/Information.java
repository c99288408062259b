/*
 * Splits text on ';' into name=value items and keeps them as InformationField objects in input
 * order, read back by index, by name or as the whole list.
 */
package gateway.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

/** The information fields of a question, read from text of "name=value;" items. */
public class Information implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<InformationField> fields = new ArrayList<InformationField>();

    public Information() {
    }

    public Information(String text) throws InitException {
        // Null text leaves the list empty instead of failing.
        if (text == null) {
            return;
        }
        StringTokenizer stz = new StringTokenizer(text, ";");
        while (stz.hasMoreTokens()) {
            String item = stz.nextToken().trim();
            // Whitespace-only items, such as the middle one in "a=1; ;b=2", are skipped.
            if (item.length() == 0) {
                continue;
            }
            int k = item.indexOf('=');
            // A missing '=' (k is -1) or an empty name (k is 0) rejects the whole text; only the
            // first '=' splits, so "f=a=b" gives name f and value "a=b".
            if (k <= 0) {
                throw new InitException("Invalid information field: " + item);
            }
            fields.add(new InformationField(item.substring(0, k), item.substring(k + 1)));
        }
    }

    public int size() {
        return fields.size();
    }

    public InformationField getInformationField(int i) {
        return fields.get(i);
    }

    /** The value of the first field of that name, or null. */
    public String getInformationField(String name) {
        // Duplicate names are kept, and the first one added wins.
        for (InformationField f : fields) {
            if (f.getName().equals(name)) {
                return f.getValue();
            }
        }
        return null;
    }

    public ArrayList<InformationField> getInformationFields() {
        return fields;
    }
}
