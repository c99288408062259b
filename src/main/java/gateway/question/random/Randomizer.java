/*
 * Parses an algorithm into named expressions once and evaluates them each time variables are
 * drawn. The constructor splits on semicolons outside quotes and keeps statements by name in
 * insertion order; a repeated name replaces the expression but keeps the first position.
 * getCoefficients evaluates them in that order, so each statement sees env plus the values
 * computed before it. Eval computes one expression in a single recursive pass, and randomize
 * substitutes values into texts, also building a formula text when an expression holds a free
 * name.
 */
package gateway.question.random;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The question algorithm: statements "$name = expression;" evaluated in order, each drawing or
 * computing one variable. Expressions hold numbers, "quoted text", variables $a or ${a},
 * + - * / ^, comparisons (== != &lt; &lt;= &gt; &gt;=), &amp;&amp; || ! and the functions rint(n)
 * (a random integer 0..n-1), rint(a,b) (a..b-1), range(a,b[,step]) (a..b), rand(a,b) (a real
 * number), int, round, decimal(d,x), sig(d,x), abs, sqrt, exp, ln, log, sin, cos, tan, min,
 * max, gcd, lcm, fact, if(c,a,b), switch(i,a0,a1,...). An expression holding other names
 * (such as x) is kept as a formula text with the values substituted.
 */
public class Randomizer implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Group 1 matches ${name}, which may hold dots; group 2 matches $name. Braces let letters
     * follow a name directly, as in ${a}b.
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z_0-9.]*)\\}|\\$([A-Za-z_][A-Za-z_0-9]*)");

    private final LinkedHashMap<String, String> statements = new LinkedHashMap<String, String>();
    /**
     * Set only by getInstance when parsing failed; getCoefficients then throws it.
     */
    private RandomizationException error;
    /**
     * Transient, so a deserialized instance has none; getCoefficients creates one on first use.
     */
    private transient Random random;

    private Randomizer(String algorithm) throws RandomizationException {
        if (algorithm == null) {
            return;
        }
        for (String st : splitStatements(algorithm)) {
            String s = st.trim();
            if (s.length() == 0) {
                continue;
            }
            // The first '=' splits the name from the expression, so later '=' characters, as in
            // '==', stay in the expression; a missing '=' or one at the start is rejected.
            int eq = s.indexOf('=');
            String name = eq > 0 ? s.substring(0, eq).trim() : "";
            // The leading $ is optional: "$a = 1" and "a = 1" both define a.
            if (name.startsWith("$")) {
                name = name.substring(1);
            }
            if (eq <= 0 || !name.matches("[A-Za-z_][A-Za-z_0-9]*")) {
                throw new RandomizationException("Invalid algorithm statement: " + s);
            }
            statements.put(name, s.substring(eq + 1).trim());
        }
    }

    private static List<String> splitStatements(String alg) {
        List<String> r = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < alg.length(); i++) {
            char c = alg.charAt(i);
            // Quotes toggle a flag so ';' inside "text" does not end a statement; there is no
            // escape for a quote character.
            if (c == '"') quoted = !quoted;
            else if (c == ';' && !quoted) {
                r.add(alg.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last ';' is kept too; empty pieces are skipped by the constructor.
        r.add(alg.substring(start));
        return r;
    }

    /** The algorithm; a faulty one reports its error when the variables are drawn. */
    public static Randomizer getInstance(String algorithm, RandomizationVariables env) {
        // A parse failure is stored rather than thrown, so the question can still be built and the
        // error surfaces at the first getCoefficients.
        try {
            return new Randomizer(algorithm);
        } catch (RandomizationException e) {
            Randomizer r;
            try {
                r = new Randomizer(null);
            } catch (RandomizationException never) {
                // A null algorithm returns before any parsing, so this branch cannot be reached.
                throw new IllegalStateException(never);
            }
            r.error = e;
            return r;
        }
    }

    /**
     * Unlike the other getInstance, parse errors are thrown at once.
     */
    public static Randomizer getInstance(String algorithm, String unused) throws RandomizationException {
        return new Randomizer(algorithm);
    }

    public Enumeration getVars() {
        // A Vector copy of the names in statement order.
        return new Vector<String>(statements.keySet()).elements();
    }

    public RandomizationVariables getCoefficients() throws RandomizationException {
        return getCoefficients(null);
    }

    /** The values of env and, added to them, freshly drawn values of this algorithm's variables. */
    public RandomizationVariables getCoefficients(RandomizationVariables env) throws RandomizationException {
        if (error != null) {
            throw error;
        }
        if (random == null) {
            random = new Random();
        }
        // Each computed value is set into vars before the next statement runs, which is how later
        // expressions refer to earlier names.
        RandomizationVariables vars = new RandomizationVariables(env);
        for (java.util.Map.Entry<String, String> st : statements.entrySet()) {
            vars.setValue(st.getKey(), evaluate(st.getValue(), vars));
        }
        return vars;
    }

    private Object evaluate(String expr, RandomizationVariables vars) throws RandomizationException {
        // Eval shares this instance's Random, so every draw in one getCoefficients call comes from
        // one sequence.
        Eval e = new Eval(expr, vars, random);
        try {
            Object v = e.expression();
            e.skipWhite();
            // The whole expression must be consumed; e.g. "3 4" stops after 3 with pos 2 and fails
            // here reporting position 3.
            if (e.pos < expr.length()) {
                throw new RandomizationException("Unexpected text in " + expr + " at " + (e.pos + 1));
            }
            return v;
        } catch (FreeSymbol fs) {
            return randomize(expr, vars, 2);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (java.util.Map.Entry<String, String> st : statements.entrySet()) {
            sb.append('$').append(st.getKey()).append('=').append(st.getValue()).append(";\n");
        }
        return sb.toString();
    }

    /**
     * Substitutes the values of vars for $name and ${name} in text. Style 0 writes values as they
     * are; style 2 (numeric) puts negative numbers and formula texts in parentheses so they can
     * stand inside a formula. Names without a value are left as they are.
     */
    public static String randomize(String text, RandomizationVariables vars, int style) throws RandomizationException {
        if (text == null) {
            return null;
        }
        Matcher m = VAR.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            Object val = vars == null ? null : vars.getValue(name);
            // A NaN or infinite number cannot be written into text, so it fails here.
            if (val instanceof Double && (((Double) val).isNaN() || ((Double) val).isInfinite())) {
                throw new RandomizationException("Invalid value of $" + name + " in " + text);
            }
            // Names without a value keep their original $ text.
            String rep = val == null ? m.group() : format(val, style);
            // quoteReplacement keeps '$' and '\' in values literal; appendReplacement would
            // otherwise read them as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String format(Object val, int style) {
        if (val instanceof Double) {
            double d = ((Double) val).doubleValue();
            // Whole numbers below 1e15 print without a decimal point; others are rounded to 15
            // significant digits with trailing zeros dropped, so 0.1 prints as 0.1 rather than the
            // long binary expansion new BigDecimal(double) holds.
            String s = (d == Math.rint(d) && Math.abs(d) < 1e15) ? Long.toString((long) d)
                    : new BigDecimal(d).round(new java.math.MathContext(15)).stripTrailingZeros().toPlainString();
            // In style 2 a negative number is bracketed, so "x-$a" with a = -2 becomes "x-(-2)".
            return (style == 2 && d < 0) ? "(" + s + ")" : s;
        }
        String s = val.toString();
        // Non-numbers in style 2 are bracketed unless they are digits and dots, one name, or
        // already one bracketed group; e.g. "x+1" becomes "(x+1)" while "(x+1)" and "x" stay.
        if (style == 2 && !(s.matches("[0-9.]+|[A-Za-z_][A-Za-z_0-9]*") || enclosed(s))) {
            return "(" + s + ")";
        }
        return s;
    }

    /** True when s is one bracketed part: its first ( closes at its last character. */
    private static boolean enclosed(String s) {
        // Example: "(a)+(b)" closes its first ( at index 2, before the end, so it is not enclosed.
        if (!s.startsWith("(") || !s.endsWith(")")) {
            return false;
        }
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0 && i < s.length() - 1) {
                return false;
            }
        }
        return depth == 0;
    }

    /** Thrown when an expression holds a name that is no function or variable. */
    private static class FreeSymbol extends RuntimeException {
        /**
         * Unchecked so it can unwind through every parsing level without being declared; evaluate
         * catches it.
         */
        private static final long serialVersionUID = 1L;
    }

    /** Recursive-descent evaluator of one expression. */
    private static class Eval {
        final String s;
        final RandomizationVariables vars;
        final Random random;
        /**
         * Index of the next unread character; each parsing method advances it.
         */
        int pos;

        Eval(String s, RandomizationVariables vars, Random random) {
            this.s = s;
            this.vars = vars;
            this.random = random;
        }

        void skipWhite() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        /**
         * Whitespace is skipped even when the token does not match, so a failed check may still
         * move pos.
         */
        boolean eat(String t) {
            skipWhite();
            if (s.startsWith(t, pos)) {
                pos += t.length();
                return true;
            }
            return false;
        }

        RandomizationException err(String msg) {
            return new RandomizationException(msg + " in \"" + s + "\"");
        }

        /**
         * Text that parses as a number counts as one; any other text raises FreeSymbol.
         */
        static double num(Object o) {
            if (o instanceof Double) return ((Double) o).doubleValue();
            try {
                return Double.parseDouble(o.toString().trim());
            } catch (NumberFormatException e) {
                throw new FreeSymbol();
            }
        }

        static Double d(double x) {
            return Double.valueOf(x);
        }

        static boolean truth(Object o) {
            return num(o) != 0;
        }

        /**
         * Precedence from lowest: ||, &&, comparison, + and -, * and /, unary, ^. Both operands
         * are evaluated before truth is tested, so draws on the right side always happen.
         */
        Object expression() throws RandomizationException {
            Object l = and();
            while (eat("||")) {
                Object r = and();
                l = d(truth(l) || truth(r) ? 1 : 0);
            }
            return l;
        }

        Object and() throws RandomizationException {
            Object l = comparison();
            while (eat("&&")) {
                Object r = comparison();
                l = d(truth(l) && truth(r) ? 1 : 0);
            }
            return l;
        }

        /**
         * At most one comparison: the first operator found returns at once, so "1<2<3" stops after
         * "1<2" and the rest fails the end-of-text check. "<=" is tried before "<" so it is not
         * split.
         */
        Object comparison() throws RandomizationException {
            Object l = sum();
            String[] ops = {"==", "!=", "<=", ">=", "<", ">"};
            for (String op : ops) {
                if (eat(op)) {
                    Object r = sum();
                    int c;
                    if (l instanceof String && r instanceof String && !(op.equals("==") || op.equals("!="))) {
                        throw err("Cannot compare text");
                    }
                    // With one side text, both are compared as strings for equality only: c is 0
                    // or 1, so < is never true and > means unequal.
                    if (l instanceof String || r instanceof String) {
                        c = l.toString().equals(r.toString()) ? 0 : 1;
                    } else {
                        c = Double.compare(num(l), num(r));
                    }
                    boolean t = op.equals("==") ? c == 0 : op.equals("!=") ? c != 0 : op.equals("<=") ? c <= 0
                            : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c > 0;
                    return d(t ? 1 : 0);
                }
            }
            return l;
        }

        Object sum() throws RandomizationException {
            Object l = term();
            while (true) {
                if (eat("+")) {
                    Object r = term();
                    // + joins two texts; any other mix is numeric, where non-numeric text raises
                    // FreeSymbol.
                    l = (l instanceof String && r instanceof String) ? (Object) (l.toString() + r) : d(num(l) + num(r));
                } else if (eat("-")) {
                    l = d(num(l) - num(term()));
                } else {
                    return l;
                }
            }
        }

        Object term() throws RandomizationException {
            Object l = unary();
            while (true) {
                if (eat("*")) {
                    l = d(num(l) * num(unary()));
                } else if (eat("/")) {
                    double r = num(unary());
                    // A zero divisor is an error rather than giving infinity.
                    if (r == 0) throw err("Division by zero");
                    l = d(num(l) / r);
                } else {
                    return l;
                }
            }
        }

        Object unary() throws RandomizationException {
            // Unary minus binds looser than ^: "-2^2" is -(2^2) = -4.
            if (eat("-")) return d(-num(unary()));
            if (eat("+")) return unary();
            if (eat("!")) return d(truth(unary()) ? 0 : 1);
            return power();
        }

        Object power() throws RandomizationException {
            Object b = primary();
            // The exponent is parsed by unary, which calls power again, so ^ groups to the right:
            // 2^3^2 = 2^9 = 512.
            if (eat("^")) {
                return d(Math.pow(num(b), num(unary())));
            }
            return b;
        }

        Object primary() throws RandomizationException {
            skipWhite();
            if (pos >= s.length()) throw err("Missing value");
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Object v = expression();
                if (!eat(")")) throw err("Missing )");
                return v;
            }
            if (c == '"') {
                int end = s.indexOf('"', pos + 1);
                if (end < 0) throw err("Missing \"");
                String t = s.substring(pos + 1, end);
                pos = end + 1;
                // Quoted text gets its variables substituted as written (style 0) and stays a
                // String.
                return randomize(t, vars, 0);
            }
            if (c == '$') {
                Matcher m = VAR.matcher(s);
                // The match must start exactly at pos; a lone $ or $ followed by a digit fails.
                if (!m.find(pos) || m.start() != pos) throw err("Bad variable");
                pos = m.end();
                String name = m.group(1) != null ? m.group(1) : m.group(2);
                Object v = vars.getValue(name);
                // A variable without a value is an error, not a free symbol, so it never turns the
                // statement into formula text.
                if (v == null) throw err("Unknown variable $" + name);
                return v;
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                // An exponent is read only when 'e' is followed by a digit or '-', as in 1.5e-3;
                // otherwise the number ends before the letter. Text like "1.2.3" fails as a bad
                // number.
                if (pos < s.length() && (s.charAt(pos) == 'E' || s.charAt(pos) == 'e') && pos + 1 < s.length()
                        && (Character.isDigit(s.charAt(pos + 1)) || s.charAt(pos + 1) == '-')) {
                    pos += 2;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                }
                try {
                    return d(Double.parseDouble(s.substring(start, pos)));
                } catch (NumberFormatException e) {
                    throw err("Bad number");
                }
            }
            if (Character.isLetter(c)) {
                int start = pos;
                while (pos < s.length() && Character.isLetterOrDigit(s.charAt(pos))) pos++;
                String name = s.substring(start, pos);
                // A letter sequence without ( after it is a free name such as x, which abandons
                // numeric evaluation for the whole statement.
                if (!eat("(")) throw new FreeSymbol();
                List<Object> args = new ArrayList<Object>();
                if (!eat(")")) {
                    do {
                        // All arguments are evaluated before call, so both branches of if are
                        // computed, including their draws.
                        args.add(expression());
                    } while (eat(","));
                    if (!eat(")")) throw err("Missing )");
                }
                return call(name, args);
            }
            throw err("Unexpected '" + c + "'");
        }

        Object call(String f, List<Object> a) throws RandomizationException {
            int n = a.size();
            // x is the first argument as a number, except for if and switch, whose arguments may
            // be text.
            double x = n > 0 && !(f.equals("if") || f.equals("switch")) ? num(a.get(0)) : 0;
            if (f.equals("rint") && (n == 1 || n == 2)) {
                // Bounds are truncated to integers; e.g. rint(3,6) adds 3 to a [0,1) draw times 3,
                // truncated, giving 3, 4 or 5.
                long lo = n == 1 ? 0 : (long) x, hi = (long) num(a.get(n - 1));
                if (hi <= lo) throw err("Empty range");
                return d(lo + (long) (random.nextDouble() * (hi - lo)));
            }
            if (f.equals("range") && (n == 2 || n == 3)) {
                double step = n == 3 ? num(a.get(2)) : 1, hi = num(a.get(1));
                if (step <= 0 || hi < x) throw err("Empty range");
                // count is the number of values from a to b inclusive; the small epsilon keeps a
                // quotient like 3.9999999 from losing the last one. E.g. range(1,2,0.25): count =
                // 5, giving 1, 1.25, ..., 2.
                long count = (long) Math.floor((hi - x) / step + 1e-9) + 1;
                return d(x + step * (long) (random.nextDouble() * count));
            }
            // a plus a [0,1) draw times (b - a), so b itself is never returned.
            if (f.equals("rand") && n == 2) return d(x + random.nextDouble() * (num(a.get(1)) - x));
            if (f.equals("if") && n == 3) return truth(a.get(0)) ? a.get(1) : a.get(2);
            if (f.equals("switch") && n >= 2) {
                int i = (int) num(a.get(0));
                // The index is truncated: switch(1.7,"p","q") gives "q".
                if (i < 0 || i >= n - 1) throw err("switch index out of range");
                return a.get(i + 1);
            }
            if (n == 1) {
                // int truncates toward zero, int(-2.5) = -2; round uses Math.rint, which sends
                // halves to the even neighbour, round(2.5) = 2.
                if (f.equals("int")) return d(x < 0 ? Math.ceil(x) : Math.floor(x));
                if (f.equals("round")) return d(Math.rint(x));
                if (f.equals("abs")) return d(Math.abs(x));
                if (f.equals("sqrt")) return d(Math.sqrt(x));
                if (f.equals("exp")) return d(Math.exp(x));
                if (f.equals("ln")) return d(Math.log(x));
                if (f.equals("log")) return d(Math.log10(x));
                if (f.equals("sin")) return d(Math.sin(x));
                if (f.equals("cos")) return d(Math.cos(x));
                if (f.equals("tan")) return d(Math.tan(x));
                if (f.equals("fact")) {
                    double r = 1;
                    // Multiplies 2 up to x, so 0, 1 or a negative number gives 1 and a fractional
                    // x uses its whole part.
                    for (int i = 2; i <= x; i++) r *= i;
                    return d(r);
                }
            }
            if (n == 2) {
                double y = num(a.get(1));
                // decimal(d,x) rounds x to d places, halves up, through BigDecimal.valueOf, so x's
                // shortest decimal form is rounded: decimal(2, 1.005) = 1.01.
                if (f.equals("decimal")) return d(BigDecimal.valueOf(y).setScale((int) x, BigDecimal.ROUND_HALF_UP).doubleValue());
                if (f.equals("sig")) return d(new SignificantDouble((int) x, y).getX());
                if (f.equals("min")) return d(Math.min(x, y));
                if (f.equals("max")) return d(Math.max(x, y));
                if (f.equals("gcd")) return d(gcd((long) x, (long) y));
                // |a*b| / gcd after truncating to long, e.g. lcm(4,6) = 24/2 = 12; 0 when either
                // is 0, which also avoids dividing by a zero gcd.
                if (f.equals("lcm")) return d(x == 0 || y == 0 ? 0 : Math.abs((long) x * (long) y) / gcd((long) x, (long) y));
            }
            throw err("Unknown function " + f + " with " + n + " arguments");
        }

        /**
         * Euclid's algorithm on absolute values; gcd(0,0) is 0.
         */
        static long gcd(long a, long b) {
            a = Math.abs(a);
            b = Math.abs(b);
            while (b != 0) {
                long t = a % b;
                a = b;
                b = t;
            }
            return a;
        }
    }
}
