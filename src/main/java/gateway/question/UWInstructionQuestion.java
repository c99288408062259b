/*
 * Holds an instruction page's script and two audio sources, reads them from name/value init calls
 * and writes them to a field table. They are rendered as a div carrying the escaped script and an
 * audio element with a source for each non-empty path. Grading runs the grading code through
 * SketchQuestion.gradeByEngine with no extra variables, so only ANSWER, RESPONSE and the version's
 * randomization are available to it.
 */
package gateway.question;

import com.tallezo.server.router.MapleSyntaxException;

import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.response.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * An HTML5 instruction page (mode Html5uwinstruction): a scripted presentation (jsonScript) with
 * audio (oggAudio, mp3Audio). Its grading code defaults to "1;", full credit for having seen it.
 */
class UWInstructionQuestion extends Html5Question {
    private static final long serialVersionUID = 1L;

    private String jsonScript = "";
    private String oggAudio = "";
    private String mp3Audio = "";

    UWInstructionQuestion() {
        super();
        // Set after super() so that a new page holds the code "1;" before any other grading code
        // is read.
        gradingCode = "1;";
    }

    public void writeFieldsTo(Hashtable t) {
        super.writeFieldsTo(t);
        t.put("jsonScript", jsonScript);
        t.put("oggAudio", oggAudio);
        t.put("mp3Audio", mp3Audio);
    }

    public void init(String[] fields, String value) throws InitException {
        // Only the first field name is checked; other names go to the superclass.
        String f = fields[0];
        if (f.equals("jsonScript")) {
            jsonScript = value.trim();
        } else if (f.equals("oggAudio")) {
            oggAudio = value.trim();
        } else if (f.equals("mp3Audio")) {
            mp3Audio = value.trim();
        } else {
            super.init(fields, value);
        }
    }

    protected double performGrading(Response r, Version v) throws RandomizationException, IOException, MapleSyntaxException {
        // A null or empty code falls back to "1;", so the engine is always given code to run.
        String code = gradingCode == null || gradingCode.length() == 0 ? "1;" : gradingCode;
        return SketchQuestion.gradeByEngine(code, answer, getResponse(r), v, new RandomizationVariables());
    }

    public Set<String> getQuestionCss() {
        Set<String> s = new HashSet<String>();
        s.add(CSS_PATH + "uwinstruction.css");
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
        // Dots in the id become underscores; for example, id 2.4 with no suffix gives html5uw_2_4.
        String board = "html5uw_" + (id == null ? "" : id.replace('.', '_')) + (suffix == null ? "" : suffix);
        sb.append("<div class=\"html5uwinstruction\" id=\"").append(board).append("\" data-field=\"")
                .append(id == null ? "" : "ans." + id + ".0").append("\" data-script=\"")
                .append(MathDisplayQuestion.escape(jsonScript)).append("\">");
        sb.append("<audio controls>");
        // Each source is added only when its path is non-empty; with neither, the audio element
        // has controls but no source.
        if (oggAudio.length() > 0) {
            sb.append("<source src=\"").append(MathDisplayQuestion.escape(oggAudio)).append("\" type=\"audio/ogg\">");
        }
        if (mp3Audio.length() > 0) {
            sb.append("<source src=\"").append(MathDisplayQuestion.escape(mp3Audio)).append("\" type=\"audio/mpeg\">");
        }
        sb.append("</audio></div>");
    }

    public String getInlineHtml() {
        return "<div class=\"html5uwinstruction\"></div>";
    }

    public Set<String> getQuestionJs(boolean loadBase) {
        Set<String> s = new HashSet<String>();
        // base.js is added only on request; uwinstruction.js always is.
        if (loadBase) {
            s.add(JS_PATH + "base.js");
        }
        s.add(JS_PATH + "uwinstruction.js");
        return s;
    }
}
