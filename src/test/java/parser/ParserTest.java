/*
 * Checks the expression parser's numeric evaluation, comparison of formulas by value and by tree,
 * simplification, the plus-or-minus flag and equality up to a constant. It also covers syntax
 * errors, units, lists of tuples, engine syntax and the command-line comparison.
 */
package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ia_math.RealInterval;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ParserTest {

    /**
     * With no variables, eval returns an interval, and the midpoint of that interval is used as
     * the value.
     */
    private static double value(Parser p) {
        RealInterval r = (RealInterval) p.eval(new String[0], new double[0]);
        return (r.lo() + r.hi()) / 2;
    }

    @Test
    public void operatorsAndFunctions() {
        assertEquals(14.0, value(new Parser("2+3*4")), 1e-12);
        // ^ groups from the left here: (2^3)^2 = 64, not 2^9 = 512.
        assertEquals(64.0, value(new Parser("2^3^2")), 1e-9);
        // A number followed by a bracket multiplies: 2*(-3) = -6.
        assertEquals(-6.0, value(new Parser("2(1-4)")), 1e-12);
        // equals compares by value, not by text, so an identity counts as equal.
        assertTrue(new Parser("1").equals(new Parser("sin(x)^2+cos(x)^2")));
        assertTrue(new Parser("2*sqrt(x)").equals(new Parser("sqrt(4x)")));
        assertFalse(new Parser("ln(x^2)").equals(new Parser("(ln(x))^2")));
    }

    @Test
    public void aCoefficientBeforeExpMultipliesIt() {
        // A coefficient placed before exp multiplies it: 2*exp(0) = 2.
        assertEquals(2.0, value(new Parser("2exp(0)")), 1e-12);
    }

    @Test
    public void simplifyKeepsTheValueAndTheTreesCompare() {
        Parser p = new Parser("3/(-6)");
        // p is evaluated once before simplify and must give -0.5 again afterwards.
        value(p);
        p.simplify();
        assertEquals(-0.5, value(p), 1e-12);
        // equalsTree treats 0-x and -x as the same tree.
        assertTrue(new Parser("0-x").equalsTree(new Parser("-x")));
    }

    @Test
    public void plusOrMinusAndModC() {
        // With the flag, ? means plus or minus, so 2?0.1 covers 1.9 to 2.1: 2.05 lies inside and
        // 2.2 lies outside.
        Parser tolerant = new Parser("2?0.1", Parser.USE_PLUS_OR_MINUS_OPERATOR);
        assertTrue(tolerant.equals(new Parser("2.05")));
        assertFalse(tolerant.equals(new Parser("2.2")));
        // Formulas that differ by a constant (+7) are equal mod C, but x^2 is twice x^2/2, so it
        // is not.
        assertTrue(new Parser("x^2/2").equalsModC(new Parser("x^2/2+7")));
        assertFalse(new Parser("x^2/2").equalsModC(new Parser("x^2")));
    }

    @Test
    public void syntaxErrors() {
        // "2?1" fails because the plus-or-minus flag is off; every bad input must throw
        // NumberFormatException.
        String[] bad = {"2+*3", "(x+1", "2?1", "x$"};
        for (String s : bad) {
            try {
                new Parser(s);
                fail(s);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void unitsListsAndEngineSyntax() {
        String[][] table = {{"km", "1000 m"}, {"h", "3600 s"}};
        // Each table row names a unit and its definition, so 36 km/h becomes 36*1000/3600 = 10
        // m/s.
        DimensionedParser kmh = new DimensionedParser("(36)(km/h)", 0, table);
        assertTrue(kmh.equals(new DimensionedParser("(10)(m/s)", table)));
        // convertToUnitParser keeps only the units, so km/h matches m/s but not m.
        assertTrue(kmh.convertToUnitParser().equals(new DimensionedParser("(1)(m/s)", 0, table).convertToUnitParser()));
        assertFalse(kmh.convertToUnitParser().equals(new DimensionedParser("(1)(m)", 0, table).convertToUnitParser()));

        // The order of the tuples does not matter, but the order inside a tuple does.
        assertTrue(new MultiNTuple("(1,2),(3,x)").equals(new MultiNTuple("(3,x),(1,2)")));
        assertFalse(new MultiNTuple("(1,2),(3,x)").equals(new MultiNTuple("(2,1),(3,x)")));

        // e^x must be written with exp(1), and log must become log10.
        String maple = new MapleParser("2e^x+log(x)").toString();
        assertTrue(maple, maple.contains("exp(1)") && maple.contains("log10(x)"));
    }

    @Test
    public void mainComparesTwoFormulas() {
        // Standard output is captured and then restored in finally, even when main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            Parser.main(new String[] {"x^2+2x", "x(x+2)"});
        } finally {
            System.setOut(old);
        }
        String s = out.toString();
        assertTrue(s, s.contains("Equality: true") && s.contains("Equality Mod C: true"));
    }
}
