/*
 * Adds free-body-diagram settings to an HTML5 question and carries them through each path the base
 * class uses. These are XML elements (readElementsFrom and writeElementsTo), a field table
 * (writeFieldsTo) whose keys are the names init accepts, and the HTML that the browser script
 * reads. Grading passes the tolerance and the angle criteria to the engine as extra variables
 * alongside the grading code and the answer. The settings are plain strings; tolerance and
 * showInstructions start as "5.0" and "true", and the rest start empty.
 */
package gateway.question;

import com.tallezo.server.router.MapleSyntaxException;

import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.xml.question.Ques;
import gateway.response.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * An HTML5 free-body-diagram question (mode Html5fbd). The student draws forces at control
 * points over a background image; the diagram (JSON) is graded by the CAS engine with the
 * grading code, in which $ANSWER, $RESPONSE, $ANGLETOLERANCE and $ANGLECRITERIA stand for the
 * answer, the diagram, the angle tolerance and the angle criteria.
 */
class FBDQuestion extends Html5Question {
    private static final long serialVersionUID = 1L;

    private String tolerance = "5.0";
    private String controlPoints = "";
    private String forces = "";
    private String angleCriteria = "";
    private String backgroundImage = "";
    private String showInstructions = "true";

    FBDQuestion() {
        super();
    }

    public void readElementsFrom(Ques ques) throws InitException {
        super.readElementsFrom(ques);
        // tolerance and showInstructions are replaced only when trimNullifyEmpty returns non-null,
        // so a blank element keeps the default, while the other four fields are always
        // overwritten.
        if (trimNullifyEmpty(ques.tolerance) != null) {
            tolerance = ques.tolerance.trim();
        }
        controlPoints = trimEmptifyNull(ques.controlPoints);
        forces = trimEmptifyNull(ques.forces);
        angleCriteria = trimEmptifyNull(ques.angleCriteria);
        backgroundImage = trimEmptifyNull(ques.backgroundImage);
        if (trimNullifyEmpty(ques.showInstructions) != null) {
            showInstructions = ques.showInstructions.trim();
        }
    }

    /**
     * Writes the same six fields that readElementsFrom reads, so a question written and then read
     * again keeps its settings.
     */
    public void writeElementsTo(Ques ques) {
        super.writeElementsTo(ques);
        ques.tolerance = tolerance;
        ques.controlPoints = controlPoints;
        ques.forces = forces;
        ques.angleCriteria = angleCriteria;
        ques.backgroundImage = backgroundImage;
        ques.showInstructions = showInstructions;
    }

    public void writeFieldsTo(Hashtable t) {
        super.writeFieldsTo(t);
        t.put("tolerance", tolerance);
        t.put("controlPoints", controlPoints);
        t.put("forces", forces);
        t.put("angleCriteria", angleCriteria);
        t.put("backgroundImage", backgroundImage);
        t.put("showInstructions", showInstructions);
    }

    /**
     * Only fields[0] selects the setting. Values are trimmed, and any other name goes to the
     * superclass.
     */
    public void init(String[] fields, String value) throws InitException {
        String f = fields[0];
        if (f.equals("tolerance")) {
            tolerance = value.trim();
        } else if (f.equals("controlPoints")) {
            controlPoints = value.trim();
        } else if (f.equals("forces")) {
            forces = value.trim();
        } else if (f.equals("angleCriteria")) {
            angleCriteria = value.trim();
        } else if (f.equals("backgroundImage")) {
            backgroundImage = value.trim();
        } else if (f.equals("showInstructions")) {
            showInstructions = value.trim();
        } else {
            super.init(fields, value);
        }
    }

    protected double performGrading(Response r, Version v) throws RandomizationException, IOException, MapleSyntaxException {
        RandomizationVariables extra = new RandomizationVariables();
        // The tolerance goes in unquoted, so the grading code sees it as written.
        extra.setValue("ANGLETOLERANCE", tolerance);
        // The criteria are wrapped in double quotes with inner quotes backslash-escaped, so a"b
        // arrives as "a\"b", a string literal in the grading code.
        extra.setValue("ANGLECRITERIA", "\"" + angleCriteria.replace("\"", "\\\"") + "\"");
        return SketchQuestion.gradeByEngine(gradingCode, answer, getResponse(r), v, extra);
    }

    public Set<String> getQuestionCss() {
        Set<String> s = new HashSet<String>();
        s.add(CSS_PATH + "fbd.css");
        return s;
    }

    /**
     * Styling comes from fbd.css in getQuestionCss, so there are no inline rules.
     */
    public String getInlineCss() {
        return "";
    }

    public void getManipulatedHtml(StringBuffer sb, String response, String id, String suffix, boolean disable) {
        // This short form never adds the data-correct indicator.
        getManipulatedHtml(sb, response, id, suffix, disable, false, false, false);
    }

    public void getManipulatedHtml(StringBuffer sb, String response, String id, String suffix, boolean disable,
            boolean correct, boolean showAnswer, boolean showIndicators) {
        // Dots in id become underscores, so id 3.2 with suffix _r gives html5fbd_3_2_r; a null id
        // or suffix adds nothing.
        String board = "html5fbd_" + (id == null ? "" : id.replace('.', '_')) + (suffix == null ? "" : suffix);
        // Each setting and the response pass through MathDisplayQuestion.escape before entering an
        // attribute. data-field is ans.<id>.0, or empty without an id. data-disabled and
        // data-correct appear only when disable or showIndicators is set.
        sb.append("<div class=\"html5fbd\" id=\"").append(board).append("\" data-field=\"")
                .append(id == null ? "" : "ans." + id + ".0").append("\" data-control-points=\"")
                .append(MathDisplayQuestion.escape(controlPoints)).append("\" data-forces=\"")
                .append(MathDisplayQuestion.escape(forces)).append("\" data-background=\"")
                .append(MathDisplayQuestion.escape(backgroundImage)).append("\" data-instructions=\"")
                .append(MathDisplayQuestion.escape(showInstructions)).append("\" data-response=\"")
                .append(MathDisplayQuestion.escape(response)).append("\"").append(disable ? " data-disabled=\"true\"" : "")
                .append(showIndicators ? " data-correct=\"" + correct + "\"" : "").append(SketchQuestion.layoutAttributes())
                .append("></div>");
    }

    /**
     * Returns the bare container without settings or a response, unlike getManipulatedHtml.
     */
    public String getInlineHtml() {
        return "<div class=\"html5fbd\"></div>";
    }

    public Set<String> getQuestionJs(boolean loadBase) {
        Set<String> s = new HashSet<String>();
        // base.js is added only when loadBase asks for it; fbd.js is always added.
        if (loadBase) {
            s.add(JS_PATH + "base.js");
        }
        s.add(JS_PATH + "fbd.js");
        return s;
    }
}
