/*
 * Grades question types whose checks run through MapleCall's external engine. setUp selects the
 * engine and opens the request context that QuestionTypesTest uses, before any question is built
 * or graded. Posing the Html5 question reads that context as well. tearDown empties MapleCall's
 * server pool once the class is done.
 */
package gateway.question;

import static gateway.question.QuestionTypesTest.build;
import static gateway.question.QuestionTypesTest.check;
import static gateway.question.QuestionTypesTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.server.router.MapleCall;
import com.tallezo.server.router.MapleCallTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Question types graded by the CAS engine, here the stand-in stubs/cas-engine.sh. */
public class CasQuestionsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        MapleCallTest.useStandInEngine();
        QuestionTypesTest.openRequest();
    }

    @AfterClass
    public static void tearDown() {
        MapleCall.emptyServerPool();
    }

    @Test
    public void mapleQuestionGradesWithTheEngine() throws Exception {
        // The check script subtracts the response from the answer and tests the result for zero:
        // x(x+2) expands to the answer, while x^2 leaves 2*x.
        check(build("mode", "Maple", "question", "Expand x(x+2)", "maple", "evalb(($ANSWER)-($RESPONSE)=0);",
                "maple_answer", "x^2+2*x"), list("x(x+2)"), list("x^2"), 0);
    }

    @Test
    public void paletteQuestionGradesByEquivalenceWithTheEngine() throws Exception {
        String x2 = "<msup><mi>x</mi><mn>2</mn></msup>";
        // The right response lists the two terms in the other order, so only an equivalence check
        // gives it full credit.
        check(build("mode", "Palette", "question", "Expand x(x+2)", "grading_mode", "equivalence",
                "answer", "<math>" + x2 + "<mo>+</mo><mn>2</mn><mi>x</mi></math>"),
                list("<math><mn>2</mn><mi>x</mi><mo>+</mo>" + x2 + "</math>"), list("<math>" + x2 + "</math>"), 0);
    }

    @Test
    public void html5QuestionsPoseTheirTextAndRunTheirGradingCode() throws Exception {
        Question sketch = build("mode", "Html5sketch", "question", "Draw", "answer", "{\"line\":[0,1]}", "gradingCode",
                "evalb($ANSWER=$RESPONSE);");
        Version v = sketch.getVersion();
        assertTrue(sketch.poseInHtml("0", null, v, QuestionTypesTest.request()).startsWith("Draw"));
        assertEquals(1.0, sketch.grade(list("{\"line\":[0,1]}"), v), 0);
        assertEquals(0.0, sketch.grade(list("{\"line\":[1,1]}"), v), 0);
        Question uw = build("mode", "Html5uwinstruction", "answer", "", "jsonScript", "s.json");
        // An instruction question with an empty answer gives full credit to an empty response.
        assertEquals(1.0, uw.grade(list(""), uw.getVersion()), 0);
    }
}
