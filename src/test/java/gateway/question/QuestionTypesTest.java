/*
 * Builds each question type from the key/value fields that an editor stores, poses it as HTML, and
 * grades a right and a wrong response against the same Version. Posing needs a request and a web
 * context: request() fakes the request and its session with dynamic proxies, and openRequest puts
 * a DefaultWebContext into UTF8Filter's thread-local, which closeRequest removes afterwards. check
 * is the common path; it reparses the version from its string form before posing and grading.
 * build, list, check and request are package-private static members, so CasQuestionsTest reuses
 * them.
 */
package gateway.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gateway.response.MultipartResponse;
import gateway.response.Response;
import gateway.response.StoredResponse;
import gateway.response.StringListResponse;
import gateway.response.StringResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tallezo.velrenor.utilities.web.DefaultWebContext;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

/**
 * Each question type built from its fields as the editor stores them (Fields.toQuestion, which
 * goes through Question.getQuestion), posed, and graded for a correct and a wrong response.
 */
public class QuestionTypesTest {

    /** Questions read the server URL from the web context that UTF8Filter keeps for each request. */
    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void openRequest() throws Exception {
        // The thread-local is private, so reflection opens it; the value is set on the thread that
        // runs these tests, where posing questions reads it.
        java.lang.reflect.Field f = UTF8Filter.class.getDeclaredField("threadLocalWebContext");
        f.setAccessible(true);
        ((ThreadLocal<DefaultWebContext>) f.get(null)).set(new DefaultWebContext(request(), null, null));
    }

    @AfterClass
    public static void closeRequest() throws Exception {
        // Removing the value keeps later test classes running on this thread from seeing this fake
        // context.
        java.lang.reflect.Field f = UTF8Filter.class.getDeclaredField("threadLocalWebContext");
        f.setAccessible(true);
        ((ThreadLocal<?>) f.get(null)).remove();
    }

    /**
     * Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the last
     * key. toQuestion gets empty Properties.
     */
    static Question build(String... keysAndValues) throws InitException {
        Fields f = new Fields();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            f.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return f.toQuestion(new Properties());
    }

    static StringListResponse list(String... values) {
        return new StringListResponse(values);
    }

    /** Poses q and checks that the page holds its entry fields, then grades both responses. */
    static Version check(Question q, Response right, Response wrong, double wrongGrade) {
        // Reparsing the version from its string gives the state a stored version would have, so
        // random parts such as choice order are the same for posing and for both grades.
        Version v = new Version(q.getVersion().toString());
        String html = q.poseInHtml("0", null, v, request());
        // The pose uses the prefix "0", so every type's entry fields must contain "ans.0"; the
        // mode and the page form the failure message.
        assertTrue(q.getMode() + ": " + html, html.contains("ans.0"));
        // The mode names the type in a failed assert; grades are compared within 1e-9.
        assertEquals(q.getMode(), 1.0, q.grade(right, v), 1e-9);
        assertEquals(q.getMode(), wrongGrade, q.grade(wrong, v), 1e-9);
        return v;
    }

    /** The displayed position of choice k (0-based) in a version's permutation "2.0.1.". */
    static int shown(Version v, int k) {
        // The local part is a dot-separated permutation in which token i is the choice shown at
        // position i. For "2.0.1.", choice 1 is token 2, so shown returns 2; a choice not in the
        // list gives -1.
        StringTokenizer stz = new StringTokenizer(v.getLocal(), ".");
        for (int i = 0; stz.hasMoreTokens(); i++) {
            if (Integer.parseInt(stz.nextToken()) == k) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void choiceQuestions() throws Exception {
        Question mc = build("mode", "Multiple Choice", "question", "Pick B", "choice.1", "A", "choice.2", "B",
                "choice.3", "C", "answer", "2");
        Version v = mc.getVersion();
        // The answer "2" is B, index 1 counting from 0; the response is B's shown position,
        // because the permutation is random.
        assertEquals(1.0, mc.grade(new StringResponse("" + shown(v, 1)), v), 0);
        assertEquals(0.0, mc.grade(new StringResponse("" + shown(v, 0)), v), 0);
        assertTrue(mc.poseInHtml("0", null, v, request()).contains("ans.0.value"));

        // The answer "1" is the first choice, and responses count from 0, so "0" is right.
        check(build("mode", "True False", "question", "1+1=2?", "choice.1", "True", "choice.2", "False", "answer", "1"),
                new StringResponse("0"), new StringResponse("1"), 0);
        // A selection response holds one entry per choice, in authored order, and "checked" marks
        // a selected choice.
        check(build("mode", "Non Permuting Multiple Selection", "question", "Pick A and C", "choice.1", "A",
                "choice.2", "B", "choice.3", "C", "answer", "1,3"), list("checked", "", "checked"),
                list("checked", "checked", ""), 0);
    }

    @Test
    public void modesNameTheirTypes() throws Exception {
        // This lowercase spelling with a hyphen and an underscore still resolves to
        // NonPermuteMultCh.
        assertTrue(Question.getQuestion("non-permuting_multiple choice") instanceof NonPermuteMultCh);
        // A fully qualified class name also works as a mode, and getMode returns it unchanged.
        Question q = Question.getQuestion("gateway.question.DynamicQuestion");
        assertTrue(q instanceof DynamicQuestion);
        assertEquals("gateway.question.DynamicQuestion", q.getMode());
        // An unknown mode must throw UnknownModeException; reaching fail means that nothing was
        // thrown.
        try {
            Question.getQuestion("No Such Type");
            org.junit.Assert.fail();
        } catch (UnknownModeException expected) {
        }
    }

    @Test
    public void matchingQuestion() throws Exception {
        Question q = build("mode", "Matching", "question", "Match", "term.1", "cat", "term.1.def.1", "meows", "term.2",
                "dog", "term.2.def.1", "barks", "term.3", "cow", "term.3.def.1", "moos");
        Version v = new Version(q.getVersion().toString());
        // the local part holds, for each shown term i, its term index, the shown definition's
        // index and the definition chosen: "t,d,s,"
        String[] t = v.getLocal().split(",");
        String[] right = new String[3];
        String[] wrong = new String[3];
        // For shown term i, the slot j whose shown definition index equals term i's index holds
        // its definition, so j+1 is right; (j+1)%3+1 is always another of the three slots. For
        // example, j = 2 gives right "3" and wrong "1".
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (t[3 * j + 1].equals(t[3 * i])) {
                    right[i] = String.valueOf(j + 1);
                    wrong[i] = String.valueOf((j + 1) % 3 + 1);
                }
            }
        }
        assertTrue(q.poseInHtml("0", null, v, request()).contains("ans.0"));
        assertEquals(1.0, q.grade(list(right), v), 0);
        assertEquals(0.0, q.grade(list(wrong), v), 0);
        // the item statistics take the terms as the question's answers
        assertEquals("cat", q.getAnswer()[0]);
    }

    @Test
    public void formulaQuestions() throws Exception {
        // Default grading accepts any equivalent form, so the unexpanded x(x+2) gets full credit.
        check(build("mode", "Formula", "question", "Expand x(x+2)", "answer", "x^2+2x"), list("x(x+2)"), list("x^2"), 0);
        // Form grading lets the factors change order, but the expanded x^2-1 fails.
        check(build("mode", "Formula", "question", "Factor", "answer", "(x+1)(x-1)", "grading", "form"),
                list("(x-1)*(x+1)"), list("x^2-1"), 0);
        // Chemistry grading accepts the reactants in another order, but rejects a different
        // reaction.
        check(build("mode", "Formula", "question", "Burn hydrogen", "answer", "2H2 + O2 -> 2H2O", "grading",
                "chemistry"), list("O2 + 2H2 -> 2H2O"), list("H2 + O2 -> H2O2"), 0);
        // 2y-4x=2 is y=2x+1 multiplied by 2 and rearranged, so it counts as the same equation.
        check(build("mode", "Equation", "question", "Line", "answer", "y=2x+1"), list("2y-4x=2"), list("y=2x-1"), 0);
        // Mod C accepts any added constant, so x^2/2+5 is right.
        check(build("mode", "Formula Mod C", "question", "Integrate x", "answer", "x^2/2"), list("x^2/2+5"),
                list("x^2"), 0);
        // Multi Formula ignores order ("1;0"), and Formula List does too, but needs both items;
        // Ntuple keeps order.
        check(build("mode", "Multi Formula", "question", "Roots", "answer", "0;1"), list("1;0"), list("0;2"), 0);
        check(build("mode", "Formula List", "question", "Roots", "answer", "0,1"), list("1,0"), list("1"), 0);
        check(build("mode", "Ntuple", "question", "Point", "answer", "0,1"), list("(0,1)"), list("(1,0)"), 0);

        Question alg = build("mode", "Formula", "question", "Derive ${a}x^2/2", "answer", "$a*x",
                "algorithm", "$a=rint(2,9);");
        Version v = alg.getVersion();
        Version stored = new Version(v.toString());
        // The drawn value of a is read from the stored version's randomization and comes as a
        // double's text, so ".0" is stripped: 4.0 becomes "4" and the response becomes "4x".
        String a = stored.getRandomization().getValue("a").toString().replace(".0", "");
        assertEquals(1.0, alg.grade(list(a + "x"), stored), 0);
        assertEquals(0.0, alg.grade(list("x"), stored), 0);
    }

    @Test
    public void numberQuestions() throws Exception {
        // 36 km/h = 36000 m / 3600 s = 10 m/s, within 1 percent of the answer; 10 km/h is 3.6
        // times too small.
        check(build("mode", "Numeric", "question", "Speed?", "answer.num", "36", "answer.units", "km/h", "units",
                "speed", "numeric.speed", "km = 1000 m; h = 3600 s", "grading", "toler_perc", "perc", "1"),
                list("10", "m/s"), list("10", "km/h"), 0);
        // |-19.62 - (-19.6)| = 0.02 exceeds 0.01, yet the response passes, so the tolerance is not
        // absolute; relative to the answer, 0.02 / 19.6 ≈ 0.001 fits.
        check(build("mode", "Plain Number", "question", "g?", "answer", "-19.6", "tolerance", "0.01"),
                list("-19.62", "1"), list("-19", "1"), 0);
        // Entries are given row by row for a 2 by 2 matrix; the wrong response changes one
        // off-diagonal entry.
        check(build("mode", "Matrix", "question", "Identity", "size", "2,2", "answer", "1,0,0,1"),
                list("1", "0", "0", "1"), list("1", "1", "0", "1"), 0);
    }

    @Test
    public void textQuestions() throws Exception {
        // The relaxed grader ignores case and surrounding spaces; Lyon earns its own credit of
        // 0.25.
        check(build("mode", "List", "question", "Capital of France?", "answer.1", "Paris", "credit.1", "1",
                "answer.2", "Lyon", "credit.2", "0.25", "grader", "relaxed", "display", "text"),
                new StringResponse(" paris "), new StringResponse("Lyon"), 0.25);
        // Case and a doubled space do not matter; a missing word does.
        check(build("mode", "Short Phrase", "question", "Say hi", "answer", "hello world"),
                new StringResponse("Hello  World"), new StringResponse("hello"), 0);
        // Each blank has its own grader: 2*2 is formula-equal to 4, and the wrong response gets 1
        // of 2 blanks, which is 0.5.
        check(build("mode", "Complete Sentence", "question", "The capital is <1> and 2+2 is <2>.", "blank.1",
                "Paris", "blank.2", "4", "grader.1", "text", "grader.2", "formula"), list("Paris", "2*2"),
                list("Rome", "4"), 0.5);
        // The bracketed key words must both appear in the response; "a cat" lacks mat.
        check(build("mode", "Key Words", "question", "Where?", "answer", "The (cat) sat on the (mat)"),
                new StringResponse("a cat on a mat"), new StringResponse("a cat"), 0);
        Question essay = build("mode", "Essay", "question", "Discuss.");
        assertTrue(essay.isHumanGradable());
        // An essay awaits a human grader, so automatic grading gives 0.
        assertEquals(0.0, essay.grade(new StringResponse("text"), essay.getVersion()), 0);
    }

    @Test
    public void listQuestionWithACommentOnSomeAnswersIsReadBackFromItsXml() throws Exception {
        Question q = build("mode", "List", "question", "Capital of France?", "answer.1", "Paris", "credit.1", "1",
                "comment.1", "Right.", "answer.2", "Lyon", "credit.2", "0.25", "grader", "relaxed", "display", "text");
        gateway.question.xml.question.Ques ques = new gateway.question.xml.question.Ques();
        // The question is written into a Ques element and read into a fresh List question;
        // initialize must then succeed, and getIncompleteMsg explains any failure.
        q.writeElementsTo(ques);
        Question back = Question.getQuestion("List");
        back.readElementsFrom(ques);
        assertTrue(back.getIncompleteMsg(), back.initialize());
        // Lyon, which has no comment, keeps its credit of 0.25 after the round trip.
        assertEquals(0.25, back.grade(new StringResponse("Lyon"), back.getVersion()), 0);
    }

    @Test
    public void savedEssayIsShownAgainAsTyped() throws Exception {
        Essay essay = (Essay) build("mode", "Essay", "question", "Compare.");
        String html = essay.poseInlineHtml("0", new StringResponse("x < y & \"y\" < z"), essay.getVersion(), request(), false);
        // The saved text is escaped for HTML inside the textarea, so <, & and " show as typed.
        assertTrue(html, html.contains(">x &lt; y &amp; &quot;y&quot; &lt; z</textarea>"));
    }

    @Test
    public void imageAndMultipartQuestions() throws Exception {
        // 75,25 lies in region 2 (x from 50 to 100), the answer; 10,10 lies in region 1.
        check(build("mode", "Clickable Image", "question", "Click the right half", "imageURL", "img.gif", "width", "100",
                "height", "50", "region.1", "0,0,50,50", "region.2", "50,0,100,50", "answer", "2"),
                new StoredResponse("75,25"), new StoredResponse("10,10"), 0);
        // Of the wrong sketch's three points, only 0,0 lies on y=x/2, and it grades 1/3.
        check(build("mode", "Sketch", "question", "Sketch y=x/2", "answer", "x/2", "example", "0,0 2,1"),
                new StringResponse("-4,-2 0,0 4,2"), new StringResponse("-4,4 0,0 4,-4"), 1.0 / 3);
        // Part 2 is right in both responses, and part 1 is right only in the first, so the wrong
        // one gets half: 0.5.
        check(build("mode", "Multipart", "part.1.mode", "Formula", "part.1.question", "x*x", "part.1.answer", "x^2",
                "part.2.mode", "True False", "part.2.question", "1+1=2?", "part.2.choice.1", "True",
                "part.2.choice.2", "False", "part.2.answer", "1"),
                new MultipartResponse(new Response[] {list("x x"), new StringResponse("0")}),
                new MultipartResponse(new Response[] {list("2x"), new StringResponse("0")}), 0.5);
    }

    @Test
    public void multipartPartsPastTheWeightListCountForNothing() throws Exception {
        // The weighting lists one value, so part 1 carries the whole grade: a right part 1 with a
        // wrong True False answer still gets 1.0.
        Question q = build("mode", "Multipart", "weighting", "1", "part.1.mode", "Formula", "part.1.question", "x*x",
                "part.1.answer", "x^2", "part.2.mode", "True False", "part.2.question", "1+1=2?", "part.2.choice.1",
                "True", "part.2.choice.2", "False", "part.2.answer", "1");
        Version v = new Version(q.getVersion().toString());
        assertEquals(1.0, q.grade(new MultipartResponse(new Response[] {list("x x"), new StringResponse("1")}), v), 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inlineAndAdaptiveQuestions() throws Exception {
        // Both parts are wrong in the second response, so it gets 0.
        check(build("mode", "Inline", "question", "x^2 is <1>; capital: <2>", "part.1.mode", "Formula",
                "part.1.question", "", "part.1.answer", "x*x", "part.2.mode", "List", "part.2.answer.1", "Paris",
                "part.2.credit.1", "1", "part.2.grader", "exact", "part.2.display", "menu", "part.2.display.permute",
                "true"), new MultipartResponse(new Response[] {list("x^2"), new StringResponse("Paris")}),
                new MultipartResponse(new Response[] {list("2x"), new StringResponse("Lyon")}), 0);

        Question lab = build("mode", "Adaptive Inline", "question", "x^2 is <1><section.1>x+x is <2><section.2>",
                "part.1.mode", "Formula", "part.1.question", "", "part.1.answer", "x*x", "part.2.mode", "Formula",
                "part.2.question", "", "part.2.answer", "2x");
        Version v = new Version(lab.getVersion().toString());
        // Each DynamicResponse holds one response per section, in section order.
        Response right = new gateway.response.DynamicResponse(new Response[] {list("x^2"), list("2*x")}, null);
        Response half = new gateway.response.DynamicResponse(new Response[] {list("x^2"), list("x")}, null);
        // each of the two sections is half of the question
        assertEquals(1.0, lab.grade(right, v), 0);
        assertEquals(0.5, lab.grade(half, v), 0);
        // weights that an author gives the sections keep their shares
        Question weighted = build("mode", "Adaptive Inline", "question", "x^2 is <1><section.1>x+x is <2><section.2>",
                "part.1.mode", "Formula", "part.1.question", "", "part.1.answer", "x*x", "part.2.mode", "Formula",
                "part.2.question", "", "part.2.answer", "2x", "section.1.correctWeight", "0.25", "section.2.correctWeight", "0.75");
        assertEquals(1.0, weighted.grade(right, v), 0);
        // With shares 0.25 and 0.75, the half-right response gets 0.25.
        assertEquals(0.25, weighted.grade(half, v), 0);
    }

    @Test
    public void adaptiveQuestionGradesWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so the finally block restores it even when the assert
        // fails; Germany writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            Question lab = build("mode", "Adaptive Inline", "question", "x^2 is <1><section.1>x+x is <2><section.2>",
                    "part.1.mode", "Formula", "part.1.question", "", "part.1.answer", "x*x", "part.2.mode", "Formula",
                    "part.2.question", "", "part.2.answer", "2x");
            Version v = new Version(lab.getVersion().toString());
            Response half = new gateway.response.DynamicResponse(new Response[] {list("x^2"), list("x")}, null);
            assertEquals(0.5, lab.grade(half, v), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void formGradingReadsAChainedPower() throws Exception {
        // 2^x^2 is read as 2^(x^2), so the bracketed form matches and (2^x)^2 does not.
        check(build("mode", "Formula", "question", "Simplify", "answer", "2^x^2", "grading", "form"), list("2^(x^2)"),
                list("(2^x)^2"), 0);
    }

    @Test
    public void dimensionedAndMultipartFormulas() throws Exception {
        // The value 9.81 is right in both responses; only the unit m/s fails.
        check(build("mode", "Dimensioned Number", "question", "g?", "answer", "9.8 m/s^2", "tolerance", "0.01"),
                list("9.81", "m/s^2"), list("9.81", "m/s"), 0);
        // Each of the two formulas is half of the grade, and x is not x^2, so the wrong response
        // gets 0.5.
        check(build("mode", "Multipart Formula", "question", "Roots", "answer", "1;x^2"), list("1", "x*x"),
                list("1", "x"), 0.5);
    }

    /** A request without parameters, cookies or attributes, with a session. */
    static HttpServletRequest request() {
        // The request and its session read the same map; the session looks up its names with a
        // "session." prefix.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(QuestionTypesTest.class.getClassLoader(),
                new Class<?>[] {HttpSession.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Every session method except getAttribute returns null.
                        return m.getName().equals("getAttribute") ? attributes.get("session." + args[0]) : null;
                    }
                });
        return (HttpServletRequest) Proxy.newProxyInstance(QuestionTypesTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        String n = m.getName();
                        if (n.equals("getAttribute")) {
                            return attributes.get(args[0]);
                        }
                        if (n.equals("setAttribute")) {
                            // After storing, the call falls through the remaining checks and
                            // returns null.
                            attributes.put((String) args[0], args[1]);
                        }
                        if (n.equals("getSession")) {
                            return session;
                        }
                        if (n.equals("getContextPath")) {
                            return "/velrenor";
                        }
                        if (n.equals("getScheme")) {
                            return "http";
                        }
                        if (n.equals("getServerName")) {
                            return "localhost";
                        }
                        if (n.equals("getServerPort")) {
                            // getServerPort returns an int, so the proxy must return a boxed value
                            // here rather than null.
                            return 8080;
                        }
                        return null;
                    }
                });
    }
}
