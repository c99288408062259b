package parser;

/**
 * A formula in the course's own syntax, written back in the CAS engine's syntax: constants and
 * function names become the engine's names. Throws NumberFormatException on bad input, as
 * Parser does.
 */
public class MapleParser extends Parser {
    private static final long serialVersionUID = 1L;

    public MapleParser(String formula) {
        super(formula);
    }

    public String toString() {
        return toMaple(this);
    }

    private static String toMaple(Parser p) {
        if (p.op.type == unary) {
            return "(-" + toMaple(p.right) + ")";
        } else if (p.op.type == operator) {
            if (p.op.text.charAt(0) == '?') {
                return toMaple(p.left);
            }
            return "(" + toMaple(p.left) + p.op.text + toMaple(p.right) + ")";
        } else if (p.op.type == function) {
            String f = p.op.text;
            if (f.equals("log")) {
                f = "log10";
            }
            return f + "(" + toMaple(p.right) + ")";
        } else if (p.op.type == constant) {
            if (p.op.text.equals("e")) {
                return "exp(1)";
            }
            if (p.op.text.equals("Infinity")) {
                return "infinity";
            }
            if (p.op.text.equals("Theta")) {
                return "theta";
            }
            return p.op.text;
        }
        return p.op.text;
    }
}
