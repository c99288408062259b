/*
 * Splits the text at top-level commas, then parses each entry as one formula, or as a tuple of
 * formulas when it is a parenthesised group of two or more parts. The parsed entries are stored in
 * tuples. equals matches each entry greedily against the first unused equal entry of the other
 * list. The node's own op only carries the entry count.
 */
package parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A comma-separated list of formulas or of parenthesised tuples of formulas, e.g. "1, x" or
 * "(0,1),(2,x)". Two lists are equal when they hold the same number of entries and each entry of
 * this list (the correct answer) equals a different entry of the other, in any order; tuples are
 * compared entry by entry in order.
 */
public class MultiNTuple extends Parser {
    private static final long serialVersionUID = 1L;

    private final List<Parser[]> tuples = new ArrayList<Parser[]>();

    public MultiNTuple(String s) {
        this(s, DEFAULT_MODE);
    }

    public MultiNTuple(String s, int mode) {
        List<String> items = split(s.trim());
        // An empty or blank string splits into one blank item, so this check rejects both.
        if (items.size() == 0 || (items.size() == 1 && items.get(0).trim().length() == 0)) {
            throw new NumberFormatException("Empty list: " + s);
        }
        for (String item : items) {
            String t = item.trim();
            List<String> parts = null;
            // The first '(' must close at the very end: "(x+1)*(x-1)" starts and ends with
            // parentheses but is one formula, not a tuple.
            if (t.startsWith("(") && t.endsWith(")") && closingParen(t, 0) == t.length() - 1) {
                parts = split(t.substring(1, t.length() - 1));
                // A lone parenthesised formula such as "(x+1)" stays a single entry, parsed with
                // its parentheses.
                if (parts.size() < 2) {
                    parts = null;
                }
            }
            if (parts == null) {
                parts = new ArrayList<String>();
                parts.add(t);
            }
            Parser[] tuple = new Parser[parts.size()];
            for (int i = 0; i < tuple.length; i++) {
                tuple[i] = new Parser(parts.get(i), mode);
            }
            tuples.add(tuple);
        }
        // For example, "(0,1),(2,x)" gives op "2".
        op = new Token("" + tuples.size(), number);
    }

    /**
     * Returns the index of the parenthesis that closes the one at open, or -1 when it never
     * closes.
     */
    private static int closingParen(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            if (s.charAt(i) == '(') depth++;
            else if (s.charAt(i) == ')' && --depth == 0) return i;
        }
        return -1;
    }

    /** Splits at the commas outside parentheses. */
    private static List<String> split(String s) {
        List<String> r = new ArrayList<String>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // depth keeps commas inside tuples or function arguments from splitting, so "f(a,b),c"
            // gives "f(a,b)" and "c".
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                r.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // The last piece is added even when empty, so a trailing comma yields a blank item.
        r.add(s.substring(start));
        return r;
    }

    public boolean equals(Object o) {
        if (!(o instanceof MultiNTuple)) {
            return false;
        }
        List<Parser[]> other = ((MultiNTuple) o).tuples;
        if (other.size() != tuples.size()) {
            return false;
        }
        // used stops one entry of the other list from matching two entries of this one.
        boolean[] used = new boolean[other.size()];
        for (Parser[] t : tuples) {
            boolean found = false;
            for (int j = 0; j < other.size() && !found; j++) {
                if (!used[j] && tupleEquals(t, other.get(j))) {
                    used[j] = found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean tupleEquals(Parser[] a, Parser[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (!a[i].equals(b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * A constant hash stays consistent with equals, which ignores entry order.
     */
    public int hashCode() {
        return 0;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Parser[] t : tuples) {
            if (sb.length() > 0) sb.append(",");
            if (t.length > 1) sb.append("(");
            for (int i = 0; i < t.length; i++) {
                sb.append(i > 0 ? "," : "").append(t[i]);
            }
            if (t.length > 1) sb.append(")");
        }
        return sb.toString();
    }
}
