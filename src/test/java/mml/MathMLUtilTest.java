/*
 * Checks that presentation MathML converts to one-line text and that one-line text converts back
 * to MathML. The engine is set up once before the class, and the server pool is emptied
 * afterwards.
 */
package mml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallezo.server.router.MapleCall;
import com.tallezo.server.router.MapleCallTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MathMLUtilTest {

    @BeforeClass
    public static void setUp() {
        MapleCallTest.useStandInEngine();
    }

    @AfterClass
    public static void tearDown() {
        // Emptying the pool leaves no engine connections open after this class.
        MapleCall.emptyServerPool();
    }

    @Test
    public void convertsMathMLToOneD() throws Exception {
        String mml = "<math><mrow><mn>2</mn><mo>&InvisibleTimes;</mo><msup><mi>x</mi><mn>2</mn></msup><mo>-</mo>"
                + "<mfrac><mn>1</mn><mrow><mi>x</mi><mo>+</mo><mn>1</mn></mrow></mfrac><mo>+</mo>"
                + "<msqrt><mi>y</mi></msqrt><mo>+</mo><mi>sin</mi><mo>&ApplyFunction;</mo>"
                + "<mfenced><mi>&pi;</mi></mfenced></mrow></math>";
        // Invisible times becomes *, a fraction with a sum below it gets its denominator
        // bracketed, pi becomes Pi, and an applied function with a fenced argument becomes
        // sin(Pi).
        assertEquals("2*x^2-1/(x+1)+sqrt(y)+sin(Pi)", MathMLUtil.mmlTo1D(mml, true));
        try {
            // An mrow with no math root must be refused.
            MathMLUtil.mmlTo1D("<mrow></mrow>");
            fail();
        } catch (MMLParsingException expected) {
        }
        // x^2/2 must come back as a fraction whose numerator is x squared.
        String back = MathMLUtil.convertDotMToMathML("x^2/2");
        assertTrue(back, back.contains("<mfrac><msup><mi>x</mi><mn>2</mn></msup><mn>2</mn></mfrac>"));
    }
}
