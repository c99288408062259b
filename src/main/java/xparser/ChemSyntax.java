package xparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chemical formulas and equations, e.g. "H2O", "Fe^3+", "2H2 + O2 -> 2H2O". Two are equal when
 * they hold the same species with the same coefficients on each side of the arrow, in any order.
 */
public class ChemSyntax extends Syntax {
    private static final long serialVersionUID = 1L;

    private static final Pattern ARROW = Pattern.compile("<=>|<->|->|=");
    private static final Pattern TERM = Pattern.compile(
            "(\\d*)\\s*((?:[A-Z][a-z]?\\d*|\\((?:[A-Z][a-z]?\\d*)+\\)\\d*|\\[(?:[A-Z][a-z]?\\d*)+\\]\\d*)+"
                    + "(?:\\^?\\d*[+-])?(?:\\((?:s|l|g|aq)\\))?)");

    public boolean equal(Parser a, Parser b) {
        return a.getTree() != null && a.getTree().equals(b.getTree());
    }

    Object parse(String text) {
        String t = text.replaceAll("\\s+", " ").trim();
        Matcher m = ARROW.matcher(t);
        List<String> sides = new ArrayList<String>();
        if (m.find()) {
            sides.add(side(t.substring(0, m.start())));
            sides.add(m.group());
            sides.add(side(t.substring(m.end())));
        } else {
            sides.add(side(t));
        }
        return sides.toString();
    }

    /** The sorted terms of one side; species separated by " + ". */
    private String side(String s) {
        List<String> terms = new ArrayList<String>();
        for (String part : s.split(" \\+ |\\s+\\+\\s+")) {
            String p = part.replace(" ", "");
            if (p.isEmpty()) {
                throw new IllegalArgumentException("Missing species in " + s);
            }
            Matcher m = TERM.matcher(p);
            if (!m.matches()) {
                throw new IllegalArgumentException("Not a chemical species: " + p);
            }
            String coef = m.group(1).isEmpty() ? "1" : String.valueOf(Integer.parseInt(m.group(1)));
            terms.add(coef + " " + m.group(2).replace("^", ""));
        }
        Collections.sort(terms);
        return terms.toString();
    }
}
