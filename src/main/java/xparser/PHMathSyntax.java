/*
 * Reads a formula with the recursive-descent Reader into a canonical string, and Parser keeps that
 * string as its tree, so equalsTree is a plain string comparison. Sums and products are n-ary with
 * their operands sorted, so reordering commuting terms gives the same string. Subtraction becomes
 * a term neg(...), division a factor inv(...), and a power stays ^(base,exponent) in its own
 * order. Numbers go through Double, so "2" and "2.0" both read as 2.0.
 */
package xparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Formulas (+ - * / ^, implicit products, functions, parentheses) read into trees whose sums and
 * products ignore the order of their terms. equalsTree tells whether two formulas have the same
 * form: (x+1)(x-1) and (x-1)(x+1) do, x^2-1 and (x+1)(x-1) do not.
 */
public class PHMathSyntax extends Syntax {
    private static final long serialVersionUID = 1L;

    /**
     * Parser's tree stays null until a parse succeeds, so an unparsed a is never equal; a null
     * tree in b makes String.equals return false.
     */
    public boolean equalsTree(Parser a, Parser b) {
        return a.getTree() != null && a.getTree().equals(b.getTree());
    }

    Object parse(String text) {
        Reader r = new Reader(text);
        String t = r.sum();
        // The outermost sum stops at the first character it cannot use, so leftovers such as the
        // ")" of "x+1)" are refused here; peek gives 0 only at the end of the text.
        if (r.peek() != 0) {
            throw new IllegalArgumentException("Unexpected '" + r.peek() + "' in " + text);
        }
        return t;
    }

    /** Reads a formula into a canonical text of its tree. */
    private static class Reader {
        final String s;
        int pos;

        Reader(String s) {
            this.s = s;
        }

        /**
         * Besides returning the next character (0 at the end), this moves pos past whitespace,
         * which every parsing method relies on before it reads at pos.
         */
        char peek() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        /**
         * A single operand comes back bare, so "x" does not become +(x). The sort is on the
         * operands' canonical text and changes the given list: "x+2" and "2+x" both give +(2.0,x).
         */
        static String nary(String op, List<String> terms) {
            if (terms.size() == 1) return terms.get(0);
            Collections.sort(terms);
            StringBuilder sb = new StringBuilder(op).append("(");
            for (int i = 0; i < terms.size(); i++) sb.append(i > 0 ? "," : "").append(terms.get(i));
            return sb.append(")").toString();
        }

        /**
         * A leading "+" is dropped and a leading "-" negates the first product only. Example:
         * "-a+b" gives terms neg(a) and b, sorted to +(b,neg(a)) because 'b' sorts before 'n'.
         */
        String sum() {
            List<String> terms = new ArrayList<String>();
            char c = peek();
            if (c == '-') {
                pos++;
                terms.add("neg(" + product() + ")");
            } else {
                if (c == '+') pos++;
                terms.add(product());
            }
            while (true) {
                c = peek();
                if (c == '+') {
                    pos++;
                    terms.add(product());
                } else if (c == '-') {
                    pos++;
                    terms.add("neg(" + product() + ")");
                } else return nary("+", terms);
            }
        }

        /**
         * A "(", letter, digit or "." right after a factor starts another factor, so "2x" and
         * "(x+1)(x-1)" are products. Both orders of the latter give *(+(1.0,x),+(neg(1.0),x)),
         * since "1.0" sorts before "neg(1.0)" and "x".
         */
        String product() {
            List<String> factors = new ArrayList<String>();
            factors.add(power());
            while (true) {
                char c = peek();
                if (c == '*') {
                    pos++;
                    factors.add(power());
                } else if (c == '/') {
                    pos++;
                    factors.add("inv(" + power() + ")");
                } else if (c == '(' || Character.isLetterOrDigit(c) || c == '.') {
                    factors.add(power());
                } else return nary("*", factors);
            }
        }

        /**
         * The exponent is read by power again, so powers group to the right: "2^3^2" gives
         * ^(2.0,^(3.0,2.0)). A "-" right after "^" goes to unaryMinus, so "x^-1" gives
         * ^(x,neg(1.0)).
         */
        String power() {
            String b = primary();
            if (peek() == '^') {
                pos++;
                String e = peek() == '-' ? unaryMinus() : power();
                return "^(" + b + "," + e + ")";
            }
            return b;
        }

        String unaryMinus() {
            // The caller saw "-" through peek without consuming it; this step consumes it, and the
            // minus covers only the power that follows.
            pos++;
            return "neg(" + power() + ")";
        }

        /**
         * Brackets leave no mark: the inner sum's text is returned as is, so "(x)" reads exactly
         * like "x".
         */
        String primary() {
            char c = peek();
            if (c == '(') {
                pos++;
                String t = sum();
                if (peek() != ')') throw new IllegalArgumentException("Missing ) in " + s);
                pos++;
                return t;
            }
            // The whole run of digits and dots goes to Double.parseDouble, so "1.2.3" ends as an
            // IllegalArgumentException, and Double.toString gives one spelling per value, e.g.
            // ".5" becomes "0.5".
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                try {
                    return Double.toString(Double.parseDouble(s.substring(start, pos)));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Bad number in " + s);
                }
            }
            if (Character.isLetter(c)) {
                int start = pos;
                while (pos < s.length() && Character.isLetter(s.charAt(pos))) pos++;
                String name = s.substring(start, pos);
                // Two or more letters followed by "(" make a function call, lowercased, so
                // "Sin(x)" and "sin(x)" match; one letter before "(" stays a variable, and
                // product's loop reads the bracket as a further factor.
                if (name.length() > 1 && peek() == '(') {
                    pos++;
                    String arg = sum();
                    if (peek() != ')') throw new IllegalArgumentException("Missing ) in " + s);
                    pos++;
                    return name.toLowerCase() + "(" + arg + ")";
                }
                // Only a name of "pi" in any case is kept whole, as written; any other run gives
                // back its first letter and leaves the rest for product's loop, so "xy" reads as
                // *(x,y).
                if (name.length() > 1 && !name.equalsIgnoreCase("pi")) {
                    // a run of letters is a product of one-letter variables
                    pos = start + 1;
                    return name.substring(0, 1);
                }
                return name;
            }
            // A 0 here means the text ended where an operand was expected, as in "x+".
            throw new IllegalArgumentException(c == 0 ? "Incomplete formula " + s : "Unexpected '" + c + "' in " + s);
        }
    }
}
