/*
 * Checks that a randomization algorithm draws and derives variables, substitutes them into
 * formulas, survives inside a Version's text form, refuses broken scripts, and rounds to decimal
 * places or significant digits. Each algorithm goes through Randomizer.getInstance and then
 * getCoefficients, and the resulting RandomizationVariables feed randomize and Version.
 */
package gateway.question.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gateway.question.Version;

import org.junit.Test;

public class RandomizerTest {

    @Test
    public void drawsVariablesAndReusesThemThroughVersion() throws Exception {
        Randomizer r = Randomizer.getInstance("$a=rint(2,9);\n$b=$a+1;\n$f=$a*x^2;\n$s=if($a>4,\"big\",\"small\");",
                new RandomizationVariables());
        RandomizationVariables vars = r.getCoefficients();
        double a = (Double) vars.getValue("a");
        // rint(2,9) must give a whole number from 2 up to but not including 9.
        assertTrue(a >= 2 && a < 9 && a == Math.rint(a));
        assertEquals(a + 1, (Double) vars.getValue("b"), 0);
        // A formula value is kept as text with the drawn number written without a decimal point,
        // so a=3 gives "3*x^2".
        assertEquals((long) a + "*x^2", vars.getValue("f"));
        assertEquals(a > 4 ? "big" : "small", vars.getValue("s"));
        // randomize puts a substituted formula in brackets so that 2*$f keeps its meaning, but
        // puts a plain number in bare; $b and ${b} both work. With a=3 the result is
        // "2*(3*x^2)-4".
        assertEquals("2*(" + (long) a + "*x^2)-" + (long) (a + 1), Randomizer.randomize("2*$f-${b}", vars, 2));

        Version v = new Version();
        v.setRandomization(vars);
        v.setLocal("2.0.1.");
        Version back = new Version(v.toString());
        assertEquals("2.0.1.", back.getLocal());
        assertEquals(vars.getValue("f"), back.getRandomization().getValue("f"));
        assertEquals(v.toString(), back.toString());
        // Empty text gives "*" as the local part.
        assertEquals("*", new Version("").getLocal());
    }

    @Test
    public void reportsBadAlgorithms() {
        // An unclosed call, a statement with no assignment, a division by zero and an undefined
        // variable must each raise RandomizationException, from getInstance or from
        // getCoefficients.
        String[] bad = {"$a=rint(;", "a b;", "$a=1/0;", "$a=$missing+1;"};
        for (String alg : bad) {
            try {
                Randomizer.getInstance(alg, new RandomizationVariables()).getCoefficients();
                fail(alg);
            } catch (RandomizationException expected) {
            }
        }
    }

    @Test
    public void roundsToSignificantDigits() {
        assertEquals(1230.0, new SignificantDouble(3, 1234.5).getX(), 0);
        // Trailing zeros are kept in the text: 0.0011987 at three digits prints as "0.00120".
        assertEquals("0.00120", new SignificantDouble(3, 0.0011987).toString());
    }

    @Test
    public void roundsHalvesUpAndKeepsTheAskedDigits() throws Exception {
        RandomizationVariables vars = Randomizer.getInstance("$d=decimal(1,0.15);\n$s=sig(1,0.15);",
                new RandomizationVariables()).getCoefficients();
        // The halfway case 0.15 must round up to 0.2, even though the double nearest 0.15 lies
        // just below it.
        assertEquals(0.2, (Double) vars.getValue("d"), 0);
        assertEquals(0.2, (Double) vars.getValue("s"), 0);
        // The whole number 2 at three significant digits still prints as "2.00".
        assertEquals("2.00", new SignificantDouble(3, 2).toString());
    }

    @Test
    public void bracketsAFormulaOfTwoBracketedParts() throws Exception {
        RandomizationVariables vars = Randomizer.getInstance("$f=(x+1)-(x-1);", new RandomizationVariables())
                .getCoefficients();
        // The formula begins and ends with brackets but is not one bracketed group, so it still
        // gets outer brackets; without them the result would read 2*(x+1)-(x-1).
        assertEquals("2*((x+1)-(x-1))", Randomizer.randomize("2*$f", vars, 2));
    }
}
