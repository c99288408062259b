/*
 * PaletteQuestion defines a question answered by MathML typed into an equation editor, graded
 * either by exact string comparison or by an equivalence check sent through MapleCall. Settings
 * arrive from a Ques element through readElementsFrom or field by field through init, and go back
 * out through writeElementsTo and writeFieldsTo. Palette definitions live in one Properties map
 * under "palette."-prefixed keys, shared by those paths and setEnvironment. poseInHtml looks up
 * the palette named by toolbar and emits the editor markup, grade compares the submitted string
 * with the randomized answer, and commentOnResponseInHtml renders the result with
 * policy-controlled answer and comment rows.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.utilities.web.HTMLFilter;
import com.tallezo.server.router.MapleCall;
import com.tallezo.server.router.MapleSyntaxException;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.question.xml.question.palette.Palette;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import mml.MathMLUtil;

import server.cgi.CGI;

/**
 *
 * A question answered through a math equation editor. Palette definitions
 * are kept as properties keyed "palette.&lt;name&gt;".
 *
 *
 */

public class PaletteQuestion extends Question
{

    private static final long serialVersionUID = 1L;
/**
     * Path of the standard XSL stylesheet for MathML transforms.

     */
    static final String STD_TRANSFORMS_XSL_URL = "/gateway/question/palette/standard.xsl";
    
    /**
     * Grading-mode names are matched case-insensitively when read, and written back in exactly
     * this form.
     */
    public static final String
            EXACT_GRADING_STRING = "exact",
            EQUIVALENCE_GRADING_STRING = "equivalence";
    /**
     * The shown setters only ever assign one of these two codes to grading_mode.
     */
    public static final int
            EXACT_GRADING = 0,
            EQUIVALENCE_GRADING = 1;

    /**
     * The question and answer texts are passed through randomization with a Version before display
     * or grading, and toolbar names the palette to look up in palettes.
     */
    private String question, answer, toolbar;
    /**
     * Stays exact when no grading mode is supplied by either readElementsFrom or init.
     */
    private int grading_mode = EXACT_GRADING;
    /**
     * Every key put into this map carries the "palette." prefix, and each value is that palette's
     * definition.
     */
    private Properties palettes = new Properties();


    @Override
    public void readElementsFrom(Ques ques) throws InitException
    {
        // The superclass reads its shared elements first, before the fields specific to this type
        // are set.
        super.readElementsFrom(ques);
        question = trimNullifyEmpty(ques.text);
        // Without an answer element the field keeps its previous value, so isComplete reports it
        // if it was never set.
        if (ques.answer != null)
            answer = trimNullifyEmpty(ques.answer.getRegularAnswer());
        toolbar = (ques.toolbar == null) ? null : ques.toolbar.trim();

        // An absent mode keeps the current setting, and an unrecognised one aborts with
        // InitException naming the bad value.
        String grMode = trimNullifyEmpty(ques.gradingMode);
        if (grMode != null)
        {
            if (grMode.equalsIgnoreCase(EXACT_GRADING_STRING))
                grading_mode = EXACT_GRADING;
            else if (grMode.equalsIgnoreCase(EQUIVALENCE_GRADING_STRING))
                grading_mode = EQUIVALENCE_GRADING;
            else throw new InitException(MessageUtils.getMessage("PaletteQuestion.UnknownGradingMode") + " " + grMode);
        }

        // Each palette is stored under its prefixed name, for example a palette named trig becomes
        // "palette.trig", and a later palette with the same name replaces the earlier one.
        if ((ques.palettes != null) && (ques.palettes.size() > 0))
        {
            for (int i = 0; i < ques.palettes.size(); i++)
            {
                Palette palette = ques.palettes.get(i);
                palettes.put("palette." + palette.getName(), palette.getDef());
            }
        }
    }


    @Override
    public void init(String[] fields, String value) throws InitException
    {
        // Dispatches on the first field name, and anything not handled here is passed on to the
        // superclass.
        if (fields[0].equals("question"))
            question = value;
        else if (fields[0].equals("answer"))
            answer = value;
        else if (fields[0].equals("toolbar"))
            toolbar = value.trim();
        else if (fields[0].equals("grading_mode"))
        {
            if (value.equalsIgnoreCase(EXACT_GRADING_STRING))
                grading_mode = EXACT_GRADING;
            else if (value.equalsIgnoreCase(EQUIVALENCE_GRADING_STRING))
                grading_mode = EQUIVALENCE_GRADING;
            else throw new InitException(MessageUtils.getMessage("PaletteQuestion.UnknownGradingMode") + " " + value);
        }
        else if (fields[0].equals("palette"))
            palettes.put(fields[0] + "." + fields[1], value);
        else super.init(fields, value);
    }


    /**
     * Returns the localised notice shown under the editor that tells the student which grading
     * mode applies, with any mode other than equivalence treated as exact.
     */
    private String entryBoxText()
    {
        switch (grading_mode)
        {
            case EQUIVALENCE_GRADING:
            {
                return MessageUtils.getMessage("PaletteQuestion.QuestionUsesEquivqlenceGrading");
            }
            default: //EXACT_GRADING:
            {
                return MessageUtils.getMessage("PaletteQuestion.QuestionUsesExactGrading");
            }
        }
    }


    @Override
    protected boolean isComplete()
    {
        // Reasons are accumulated in incompleteMsg, so the message is cleared before this check
        // adds its own.
        resetIncompleteMsg();
        if (question == null)
            incompleteMsg.append(MessageUtils.getMessage("PaletteQuestion.QuestionFieldUnset")).append("<BR>");
        if (answer == null)
            incompleteMsg.append(MessageUtils.getMessage("PaletteQuestion.AnswerFieldUnset")).append("<BR>");
        // A missing toolbar becomes the empty string rather than an error, so later output never
        // writes null and the palette lookup simply finds nothing.
        if (toolbar == null)
            toolbar = "";
        // The superclass may append further reasons, so completeness is judged only after it has
        // run.
        super.isComplete();
        boolean complete1 = incompleteMsg.length() == 0;
        return setQuestionOK(complete1);
    }


    @Override
    public void writeElementsTo(Ques ques)
    {
        super.writeElementsTo(ques);
        ques.text = trimEmptifyNull(question);
        // An Answer element is always written, even when answer is null.
        ques.answer = new Answer(answer);
        ques.toolbar = toolbar;

        if ((palettes != null) && (palettes.size() > 0))
        {
            int n = palettes.size();
            // The vector is pre-sized so setElementAt can fill slots in enumeration order, which
            // follows the Properties hash order and not insertion order.
            ques.palettes = new Vector();
            ques.palettes.setSize(n);
            Enumeration e = palettes.keys();
            int i = 0;
            while (e.hasMoreElements())
            {
                String name = e.nextElement().toString();
                String def = palettes.get(name).toString();
                // Strips the eight-character "palette." prefix, so "palette.trig" becomes "trig";
                // this holds because every key stored in palettes carries that prefix.
                name = name.substring(8);
                ques.palettes.setElementAt(new Palette(name, def), i++);
            }
        }

        switch (grading_mode)
        {
            case EXACT_GRADING:
                ques.gradingMode = EXACT_GRADING_STRING;
                break;
            case EQUIVALENCE_GRADING:
                ques.gradingMode = EQUIVALENCE_GRADING_STRING;
                break;
            default:
                break;
        }
    }


    @Override
    void writeFieldsTo(Hashtable t)
    {
        // Palette entries are written below under their full prefixed keys, next to these plain
        // field names.
        t.put("question", question);
        t.put("answer", answer);
        t.put("toolbar", toolbar);

        Enumeration e = palettes.keys();
        while (e.hasMoreElements())
        {
            String name = e.nextElement().toString();
            t.put(name, palettes.get(name));
        }

        switch (grading_mode)
        {
            case EXACT_GRADING:
            {
                t.put("grading_mode", EXACT_GRADING_STRING);
                break;
            }
            case EQUIVALENCE_GRADING:
            {
                t.put("grading_mode", EQUIVALENCE_GRADING_STRING);
                break;
            }
            default:
                break;
        }
        // The superclass fields are added last, after this type's own entries.
        super.writeFieldsTo(t);
    }


    @Override
    protected String getResponseType()
    {
        // The response is a string list, and poseInHtml declares it to have exactly one element.
        return StringListResponse.getType();
    }


    /**
     * Yields the first response value, or "" when there is no response or that value is empty.
     */
    private String getResponseString(Response r)
    {
        if ((r != null) && (((String) r.getValue(0)).length() != 0))
            return (String) r.getValue(0);
        else return "";
    }


    @Override
    public String poseInHtml(
            String id, Response prevResponse, Version v, HttpServletRequest request)
    {
        String value = getResponseString(prevResponse);
        StringBuffer sb = new StringBuffer();

        // The palette is found through the toolbar name, so an empty or unknown toolbar yields
        // null here.
        String pc = palettes.getProperty("palette." + this.toolbar);
        String newPalette = "";
        
        try {
            // Leading whitespace is removed before the prefix test, so a definition that starts
            // with a newline before "<tb>" is still recognised.
            pc = (pc == null) ? "" : pc.replaceAll("(?s)^(\\s)*", "");
           
            if (!"".equals(pc)) {
                // Bare palette content is wrapped in a tb element before conversion, for example
                // "abc" becomes "<tb>abc</tb>".
                if (!pc.startsWith("<tb>")) {
                    pc = "<tb>" + pc + "</tb>";
                }
                // When no palette is found, newPalette stays "" and the editor below falls back to
                // the basic toolbar file through data-toolbar; otherwise the converted palette
                // goes into data-xtoolbar.
                newPalette = MathMLUtil.convertComplexLegacyPalette(pc);
            }
            
            // start a new 'mathEditorArea' to contain everything
            sb.append("<div class=\"mathEditorArea eqeMathEditorArea\" ")
                    .append(("".equals(newPalette)
                            ? " data-toolbar='EqeBasicMathQuestionToolbar.xml' "
                            : " data-xtoolbar='" + newPalette + "' "))
                    .append(" id=\"")
                    .append("editorArea.")
                    .append(id)
                    .append("\">");
            
            
            // Set up the response type tag.
            sb.append(getResponseTypeTag(id));

            // Tells gateway that the response has a single part.
            sb.append("<input type=\"hidden\" name=");
            // Declares a response of length one, matching the single ans.<id>.0 field written
            // below.
            sb.append("\"ans." + id + ".length\" ");
            sb.append("value=\"1\">");

            // Set up the body of the question with randomization vars
            sb.append(randomizeText(question, v));
            sb.append("<P>");

            // Set up the editor box.
            sb.append("<h4>")
                    .append(MessageUtils.getMessage("MathQuestion.EquationEditor"))
                    .append("</h4>");
            
            // write out the editor div
            sb.append("<div class=\"mathEditor\" id=\"")
                    .append("editor.")
                    .append(id)
                    .append("\"></div>");
            
            // The previous response is URL-escaped before being placed in the value attribute, and
            // an empty response leaves the attribute out.
            value = CGI.urlEscape(value);
            sb.append("<input class=\"mathEditorValue\" type=\"hidden\" name=\"");
            sb.append("ans.")
                    .append(id)
                    .append(".0\"");
            if (value != null && value.length() > 0) {
                sb.append(String.format(" value=\"%s\"", value));
            }
            sb.append("/>");
            
            sb.append(entryBoxText());
            sb.append("</div>");
            
        } catch(RandomizationException e)
        {
            return reportRandomizationError(MessageUtils.getMessage("PaletteQuestion.QuestionError"), question, e);
        }

        return sb.toString();
    }


    @Override
    public String poseInStaticHtml(Version v)
    {
        try
        {
            // The static form shows only the randomized question text, with no editor or input
            // fields.
            return randomizeText(question, v);
        }
        catch (RandomizationException e)
        {
            return reportRandomizationError(MessageUtils.getMessage("PaletteQuestion.QuestionError"), question, e);
        }
    }


    /**
     * Removes attributes from MathML before comparing with exact
     * string comparison
     *
     * @param mmlString MathML string as input by student
     *
     * @return mml string without attributes
     */
    public String prepForExactGrading(String mmlString)
    {
        // For example, "<mn class="a">2</mn>" becomes "<mn>2</mn>" after the attribute pass below.
        String newMmlStr = mmlString;
        
        // drop mstyle wrappers and all attributes from the MathML
        newMmlStr = newMmlStr.replaceAll("(?s)<mstyle.+?>", "");
        newMmlStr = newMmlStr.replaceAll("</mstyle>", "");
        // Only tags with whitespace followed by more text are rewritten to their bare name, so
        // closing tags and tags without attributes are left untouched.
        newMmlStr = newMmlStr.replaceAll("(?s)<\\s*(\\S+)\\s+.+?>","<$1>"); 
        
        return newMmlStr;
    }


    @Override
    public double grade(Response r, Version v)
    {
        try {
            // randomize to string
            String randomizedAnswer = randomizeNumeric(answer, v);
            String resp = getResponseString(r);

            // In equivalence mode both MathML strings become one-line expressions, and the local
            // answer here shadows the field of the same name.
            switch (grading_mode) {
                case EQUIVALENCE_GRADING:
                    {
                        // convert MathML to simplified 1D Maple input strings
                        String answer = MathMLUtil.mmlTo1D(randomizedAnswer, true);
                        String response = MathMLUtil.mmlTo1D(resp, true);

                        // now ask Maple if the difference of the answer and response is zero, else say it is incorrect
                        return performMapleGrading(answer, response);
                    }
                default:
                    {
                        String s = prepForExactGrading(resp);
                        String t = prepForExactGrading(randomizedAnswer);
                        // Exact mode only ever gives 1.0 or 0.0, after attributes are stripped
                        // from both sides.
                        return (s.equals(t)) ? 1.0d : 0.0d;
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0d;
        }
    }

    private double performMapleGrading( String answer, String response)
            throws IOException, MapleSyntaxException, RandomizationException, MapleStatementParser.InvalidMapleStatement {
        
        StringBuffer sb = new StringBuffer();
        // For an answer x^2 and a response x*x this builds "evalb(simplify((x^2)-(x*x))=0);",
        // which tests whether the difference simplifies to zero.
        sb.append("evalb(simplify((").append(answer).append(")-(").append(response).append("))=0);");
        
        String mapleGrade = new MapleCall().execute(new MapleStatementParser().parseStatement(new String[] {sb.toString()}));
        try {
            // A numeric result is clamped into the range 0 to 1, so 1.5 becomes 1 and -2 becomes
            // 0.
            double d = Double.parseDouble(mapleGrade);
            
            if (d < 0) {
                d = 0;
            } else if (d > 1) {
                d = 1;
            }
            
            return d;
            
        } catch (NumberFormatException n) {
            // A non-numeric result counts as correct only when it ends with "true".
            return ((mapleGrade.endsWith("true")) ? 1.0 : 0.0);
        }
    }
    

    @Override
    public String commentOnResponseInHtml
            (Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy)
    {
        String resp = getResponseString(r);
        StringBuffer sb = new StringBuffer();

        // A missing policy is replaced with a default FeedbackPolicy, so the calls below never see
        // null.
        fbPolicy = (fbPolicy == null) ? new Assignment.FeedbackPolicy() : fbPolicy;
        // With no response, the inherited passingScore is set to 1.0, so only a full grade counts
        // as correct.
        passingScore = (r == null ? 1.0 : r.getPassingScore());

        sb.append("\n\n<table>\n<tr>\n<td width=20></td>\n");

        // row 1
        try
        {
            sb.append("<td>").append(randomizeText(question, v)).append("</td>\n");
        }
        catch (RandomizationException e)
        {
            e.printStackTrace();
            // On failure the error report carries the HTML built so far, not the raw question.
            return reportRandomizationError(MessageUtils.getMessage("PaletteQuestion.FeedbackError"), sb.toString(), e);
        }
        sb.append("<td width=20></td>\n");
        sb.append("<td>");

        // correct or incorrect icon based on grade >= passingScore
        if (grade >= passingScore)
            sb.append("<div align='center'><img src=\"modules/skin/images/grading/correct.png\">").
                    append("<br><b><font color='#006600'>").
                    append(MessageUtils.getMessage("Button.Correct.Label")).
                    append("</font></b></div>");
        else
            sb.append("<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\">").
                    append("<br><b><font color='#CC0000'>").
                    append(MessageUtils.getMessage("Button.Incorrect.Label")).
                    append("</font></b></div>");
        sb.append("</td>\n</tr>\n</table>\n\n");
        sb.append(getRefdHintsAsHtml(r));

        // the feedback policy decides whether answer and comment are shown
        sb.append("<table>\n");
        sb.append("<tr valign=to><td align=right><b>").append(MessageUtils.getMessage("PaletteQuestion.YourAnswer")).append("</b></td>\n");
        // The student's response is filtered before display, while the correct answer below is
        // shown as randomized text.
        sb.append("<td>").append(HTMLFilter.filter(resp, HTMLFilter.FILTER_MODE.DESCRIPTION)).append("</td></tr>\n");
        if (fbPolicy.showAnswerForGrade(grade, passingScore))
        {
            try
            {
                sb.append("<tr><td align=right><b>").append(MessageUtils.getMessage("PaletteQuestion.CorrectAnswer")).append("</b></td><td>").append(randomizeText(answer, v)).append("</td></tr>\n");
            }
            catch (RandomizationException e)
            {
                e.printStackTrace();
                return reportRandomizationError(MessageUtils.getMessage("PaletteQuestion.FeedbackError"), sb.toString(), e);
            }
        }
        // The inherited comment is shown only when it is set and the policy allows it for this
        // grade.
        if (comment != null && fbPolicy.showCommentForGrade(grade, passingScore))
        {
            try
            {
                sb.append("<tr valign=top><td align=right><b>").append(MessageUtils.getMessage("PaletteQuestion.Comment")).append("</b></td><td>").append(randomizeText(comment, v)).append("</td></tr>\n");
            }
            catch (RandomizationException e)
            {
                e.printStackTrace();
                return reportRandomizationError(MessageUtils.getMessage("PaletteQuestion.FeedbackError"), sb.toString(), e);
            }
        }
        sb.append("</table>\n\n");

        return sb.toString();
    }


    /**
     * @return the answer string as a one-element array
     */
    @Override
    public String[] getAnswer()
    {
        // The array always has one element, which may be null if no answer was set.
        return new String[] {answer};
    }


    /**
     * @return 1
     */
    @Override
    public int getSize()
    {
        // Always 1, since getAnswer always returns a one-element array.
        return getAnswer().length;
    }

    
    @Override
    public void setEnvironment(Properties p) {
        // A null environment leaves the palettes unchanged; otherwise only "palette."-prefixed
        // keys are copied, replacing any existing entry with the same key.
        if (p == null) {
            return;
        }
        Enumeration e = p.keys();
        while (e.hasMoreElements()) {
            String name = e.nextElement().toString();
            if (name.startsWith("palette.")) {
                palettes.put(name, p.get(name));
            }
        }
    }
}
