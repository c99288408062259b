package parser;

/**
 * A formula whose words are units. Each unit named in the units table (rows {name, definition[,
 * display]}) is replaced by its definition, so every quantity is expressed in the base units,
 * which stay variables. Mode bit 16 (units appended to the number) needs no change here, because
 * the juxtaposed units multiply the number either way.
 */
public class DimensionedParser extends Parser {
    private static final long serialVersionUID = 1L;

    public static final int APPEND_UNITS = 16;

    private static final int MAX_DEPTH = 20;

    public DimensionedParser(String s, String[][] unitsTable) {
        this(s, DEFAULT_MODE, unitsTable);
    }

    public DimensionedParser(String s, int mode, String[][] unitsTable) {
        this(s, mode, unitsTable, 0);
    }

    private DimensionedParser(String s, int mode, String[][] unitsTable, int depth) {
        super(s, (mode & ~APPEND_UNITS) | MULTI_CHAR_PER_VAR);
        if (unitsTable == null) {
            return;
        }
        if (depth > MAX_DEPTH) {
            throw new NumberFormatException("Circular units definition: " + s);
        }
        String[] vars = getVariables();
        for (int i = 0; i < vars.length; i++) {
            for (int j = 0; j < unitsTable.length; j++) {
                String[] row = unitsTable[j];
                if (row != null && row.length > 1 && vars[i].equals(row[0]) && !row[0].equals(row[1].trim())) {
                    Parser def = new DimensionedParser("(" + row[1] + ")", mode, unitsTable, depth + 1);
                    destructiveSubstitute(vars[i], this, def);
                    break;
                }
            }
        }
    }

    private DimensionedParser() {
    }

    /**
     * The units alone: every number and constant becomes 1 except exponents, so two quantities
     * give equal unit parsers exactly when they have the same dimension.
     */
    public DimensionedParser convertToUnitParser() {
        DimensionedParser p = new DimensionedParser();
        p.op = op;
        p.left = left;
        p.right = right;
        try {
            p = (DimensionedParser) p.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        dropFactors(p);
        return p;
    }

    private static void dropFactors(Parser p) {
        if (p == null) {
            return;
        }
        if ((p.op.type == number || p.op.type == constant) && p.left == null && p.right == null) {
            p.op = new Token("1", number);
            return;
        }
        if (p.op.type == unary) {
            // a sign is no unit
            p.op = new Token("*", operator);
            p.left = new Parser("1");
        }
        dropFactors(p.left);
        if (!(p.op.type == operator && p.op.text.equals("^"))) {
            dropFactors(p.right);
        }
    }
}
