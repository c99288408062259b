/*
 * Holds a sketch question's board settings (axes, ticks, grid, options) and moves them between the
 * XML Ques element, a field table and name/value init calls. They are rendered as escaped data
 * attributes on a div for the sketch script. Grading puts the axes into a PLOTVIEW variable and
 * hands the grading code, answer and response to gradeByEngine. That method fills in the
 * variables, runs the code through MapleCall and maps the text result to a grade from 0 to 1.
 * gradeByEngine is static and is also used by UWInstructionQuestion.
 */
package gateway.question;

import com.tallezo.server.router.MapleCall;
import com.tallezo.server.router.MapleSyntaxException;
import com.tallezo.velrenor.utilities.web.DefaultWebContext;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.random.Randomizer;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.axes.Axes;
import gateway.response.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * An HTML5 graph-sketching question (mode Html5sketch). The student draws on a board with the
 * given axes, ticks, grid and options; the sketch (JSON) is graded by the CAS engine with the
 * grading code, in which $ANSWER, $RESPONSE and $PLOTVIEW stand for the answer, the sketch and
 * the axes.
 */
class SketchQuestion extends Html5Question {
    private static final long serialVersionUID = 1L;

    /**
     * Kept when no axes are read; grading wraps it as [-10,10,-10,10] for PLOTVIEW.
     */
    private String axes = "-10,10,-10,10";
    private String ticks = "";
    private String grid = "";
    private String options = "";

    SketchQuestion() {
        super();
    }

    public void readElementsFrom(Ques ques) throws InitException {
        super.readElementsFrom(ques);
        // A missing or blank axes element keeps the current value, while ticks, grid and options
        // always take what trimEmptifyNull returns.
        if (ques.axes != null && trimNullifyEmpty(ques.axes.getText()) != null) {
            axes = ques.axes.getText().trim();
        }
        ticks = trimEmptifyNull(ques.ticks);
        grid = trimEmptifyNull(ques.grid);
        options = trimEmptifyNull(ques.options);
    }

    public void writeElementsTo(Ques ques) {
        super.writeElementsTo(ques);
        ques.axes = new Axes(axes);
        ques.ticks = ticks;
        ques.grid = grid;
        ques.options = options;
    }

    public void writeFieldsTo(Hashtable t) {
        super.writeFieldsTo(t);
        t.put("axes", axes);
        t.put("ticks", ticks);
        t.put("grid", grid);
        t.put("options", options);
    }

    public void init(String[] fields, String value) throws InitException {
        // Only the first field name is checked; unknown names go to the superclass.
        String f = fields[0];
        if (f.equals("axes")) {
            axes = value.trim();
        } else if (f.equals("ticks")) {
            ticks = value.trim();
        } else if (f.equals("grid")) {
            grid = value.trim();
        } else if (f.equals("options")) {
            options = value.trim();
        } else {
            super.init(fields, value);
        }
    }

    protected boolean isComplete() {
        resetIncompleteMsg();
        boolean complete = super.isComplete();
        // A null or empty grading code adds a message, so the question is incomplete even when the
        // superclass accepts it.
        if (gradingCode == null || gradingCode.length() == 0) {
            incompleteMsg.append("Grading code unset");
        }
        // The question is OK only when the superclass agrees and no message was collected.
        return setQuestionOK(complete && incompleteMsg.length() == 0);
    }

    protected double performGrading(Response r, Version v) throws RandomizationException, IOException, MapleSyntaxException {
        RandomizationVariables extra = new RandomizationVariables();
        // The axes reach the grading code as $PLOTVIEW; for example, axes -10,10,-10,10 gives
        // [-10,10,-10,10].
        extra.setValue("PLOTVIEW", "[" + axes + "]");
        return gradeByEngine(gradingCode, answer, getResponse(r), v, extra);
    }

    /**
     * Evaluates the grading code with $ANSWER and $RESPONSE (as strings) and the extra variables;
     * a number result is the grade (clamped to 0..1), "true" gives 1.
     */
    static double gradeByEngine(String code, String answer, String response, Version v, RandomizationVariables extra)
            throws RandomizationException, IOException, MapleSyntaxException {
        // Starts from the version's randomization, then adds the extra variables; ANSWER and
        // RESPONSE are set after them as quoted strings.
        RandomizationVariables vars = new RandomizationVariables(v.getRandomization());
        vars.addVariables(extra);
        vars.setValue("ANSWER", quote(answer));
        vars.setValue("RESPONSE", quote(response));
        // The code with its variables filled in is run by the engine, and the trimmed output is
        // read as the grade.
        String result = new MapleCall().execute(Randomizer.randomize(code, vars, 0)).trim();
        try {
            // Numeric output is clamped: 1.7 gives 1, -0.2 gives 0 and 0.5 stays 0.5.
            return Math.max(0, Math.min(1, Double.parseDouble(result)));
        } catch (NumberFormatException e) {
            // Non-numeric output scores 1 only when it ends with "true"; "false" or any other text
            // gives 0.
            return result.endsWith("true") ? 1.0 : 0.0;
        }
    }

    /**
     * The page's hints on the feedback layout: "narrowerResponse" (a part inside inline text) and
     * "ScaleDownHtml5SketchBoard" (a sketch in adaptive feedback), as data attributes.
     */
    static String layoutAttributes() {
        // The current request comes from the UTF8Filter context; with no context or no request, no
        // attributes are added.
        DefaultWebContext ctx = UTF8Filter.webContext();
        HttpServletRequest request = ctx == null ? null : ctx.getHttpServletRequest();
        if (request == null) {
            return "";
        }
        // Each data attribute is added only when its request attribute equals the string "true"; a
        // Boolean true value does not match.
        return ("true".equals(request.getAttribute("narrowerResponse")) ? " data-narrow=\"true\"" : "")
                + ("true".equals(request.getAttribute("ScaleDownHtml5SketchBoard")) ? " data-scale-down=\"true\"" : "");
    }

    private static String quote(String s) {
        // Builds a double-quoted string for the grading code: backslashes and quotes are escaped
        // and newlines become spaces, so null gives "" and the two lines a and b give "a b".
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")) + "\"";
    }

    public Set<String> getQuestionCss() {
        Set<String> s = new HashSet<String>();
        s.add(CSS_PATH + "sketch.css");
        return s;
    }

    public String getInlineCss() {
        return "";
    }

    public void getManipulatedHtml(StringBuffer sb, String response, String id, String suffix, boolean disable) {
        getManipulatedHtml(sb, response, id, suffix, disable, false, false, false);
    }

    public void getManipulatedHtml(StringBuffer sb, String response, String id, String suffix, boolean disable,
            boolean correct, boolean showAnswer, boolean showIndicators) {
        // Dots in the id become underscores; for example, id 3.1 with suffix _a gives
        // html5sketch_3_1_a.
        String board = "html5sketch_" + (id == null ? "" : id.replace('.', '_')) + (suffix == null ? "" : suffix);
        // The field ans.<id>.0 ties the board to the first answer entry; every setting and the
        // previous response are HTML-escaped, and data-correct appears only when indicators are
        // shown.
        sb.append("<div class=\"html5sketch\" id=\"").append(board).append("\" data-field=\"")
                .append(id == null ? "" : "ans." + id + ".0").append("\" data-axes=\"").append(MathDisplayQuestion.escape(axes))
                .append("\" data-ticks=\"").append(MathDisplayQuestion.escape(ticks)).append("\" data-grid=\"")
                .append(MathDisplayQuestion.escape(grid)).append("\" data-options=\"").append(MathDisplayQuestion.escape(options))
                .append("\" data-response=\"").append(MathDisplayQuestion.escape(response)).append("\"")
                .append(disable ? " data-disabled=\"true\"" : "").append(showIndicators ? " data-correct=\"" + correct + "\"" : "")
                .append(layoutAttributes()).append("></div>");
    }

    public String getInlineHtml() {
        return "<div class=\"html5sketch\"></div>";
    }

    public Set<String> getQuestionJs(boolean loadBase) {
        Set<String> s = new HashSet<String>();
        // base.js is added only on request; sketch.js always is.
        if (loadBase) {
            s.add(JS_PATH + "base.js");
        }
        s.add(JS_PATH + "sketch.js");
        return s;
    }
}
