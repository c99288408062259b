/*
 * Splits each equation at its one '=' and wraps the two sides in an EquationParser, whose equals
 * compares the differences of the sides. It evaluates both differences at the same random variable
 * values, scales the other difference by the ratio found there, and lets the parser's own equality
 * decide whether the two then match.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import java.math.BigDecimal;

import parser.Parser;

/**
 * A question answered by an equation such as y=2x+1. Two equations are equal when the difference
 * of the sides of one is a non-zero constant multiple of that of the other, so 2y=4x+2 and
 * 2x+1=y match y=2x+1.
 */
class EquationQuestion extends AbstractFormulaQuestion {
    private static final long serialVersionUID = 1L;

    private static final double TOLERANCE = 1e-9;

    EquationQuestion() {
        super();
    }

    String entryBoxText() {
        return MessageUtils.getMessage("EquationQuestion.QuestionAcceptsEquations");
    }

    Parser getParser(String x, int role) {
        // Exactly one '=' is required. "y=2x+1" splits at index 1 into "y" and "2x+1", while
        // "y=1=x", text without '=', or null throws NumberFormatException.
        int k = x == null ? -1 : x.indexOf('=');
        if (k < 0 || x.indexOf('=', k + 1) >= 0) {
            throw new NumberFormatException(MessageUtils.getMessage("EquationQuestion.NotAnEquation") + " " + x);
        }
        // Only the correct answer is parsed in plus-or-minus mode; responses use the default mode.
        int mode = role == FOR_CORRECT_ANSWER ? Parser.USE_PLUS_OR_MINUS_OPERATOR : Parser.DEFAULT_MODE;
        return new EquationParser(new Parser(x.substring(0, k), mode), new Parser(x.substring(k + 1), mode));
    }

    /** The difference of the two sides; equal to another up to a constant factor. */
    static class EquationParser extends Parser {
        private static final long serialVersionUID = 1L;

        private final Parser difference;

        EquationParser(Parser left, Parser right) {
            super(left, '-', right);
            difference = new Parser(left, '-', right);
        }

        public boolean equals(Object y) {
            if (!(y instanceof EquationParser)) {
                return false;
            }
            Parser other = ((EquationParser) y).difference;
            String[] vars = stringArrayUnion(difference.getVariables(), other.getVariables());
            double[] values = new double[vars.length];
            // Variables get values in [1.1, 2.1). A point where either value is NaN, or where the
            // other difference is near 0, is skipped, and after ten skipped points the equations
            // count as unequal.
            for (int attempt = 0; attempt < 10; attempt++) {
                for (int i = 0; i < vars.length; i++) {
                    values[i] = 1.1 + Math.random();
                }
                double a = mid(difference.eval(vars, values)), b = mid(other.eval(vars, values));
                if (Double.isNaN(a) || Double.isNaN(b) || Math.abs(b) < 1e-6) {
                    continue;
                }
                // If this difference is zero while the other is not, no constant factor can link
                // the two.
                if (Math.abs(a) < 1e-12) {
                    return false;
                }
                // Example: y=2x+1 against 2y=4x+2 at x=y=1.5 gives a=-2.5 and b=-5, so the ratio
                // is 0.5, and the other difference times 0.5 is compared with this one, using a
                // factor of 1 with TOLERANCE as its plus-or-minus spread.
                String ratio = new BigDecimal(a / b).toPlainString();
                Parser scaled = new Parser(other, '*', new Parser(ratio));
                Parser tolerant = new Parser(difference, '*', new Parser("1?" + TOLERANCE, Parser.USE_PLUS_OR_MINUS_OPERATOR));
                return tolerant.equals(scaled);
            }
            return false;
        }

        private static double mid(Object o) {
            if (!(o instanceof ia_math.RealInterval)) {
                return Double.NaN;
            }
            ia_math.RealInterval r = (ia_math.RealInterval) o;
            return (r.lo() + r.hi()) / 2;
        }

        /**
         * Equality does not follow the written form, so a constant hash keeps hash-based
         * collections consistent with equals.
         */
        public int hashCode() {
            return 0;
        }
    }
}
