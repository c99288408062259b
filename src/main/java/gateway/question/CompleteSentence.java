/*
 * Models a fill-in-the-blank question: the question text is split into literal strings and
 * numbered blank tags, each blank holds a list of accepted answers and a grading mode, and a pool
 * of terms feeds drop-down menus. Question data arrives either through readElementsFrom from an
 * XML Ques or through repeated init calls with key/value fields. isComplete validates tag order
 * and blank definitions, builds the term pool when none was given and fills in default grading
 * modes. getLocalVersion records a term ordering as a dot-separated string that readVersion parses
 * back when menus are posed. poseInHtml renders inputs named ans.<id>.<k>, grade, getFormatErrors
 * and commentOnResponseInHtml read submitted values through getValues and judge each blank with
 * isCorrect, and writeElementsTo and writeFieldsTo write the state back in the two input forms.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.blank.Blank;
import gateway.question.xml.question.format.Format;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import parser.MultiNTuple;
import parser.Parser;

import server.cgi.CGI;

/**
 * This is the class for complete-the-sentence questions.
 */
public class CompleteSentence extends MathDisplayQuestion {
    private static final long serialVersionUID = 1L;

    /** MathML is only enabled when the superclass allows it and no blank
     *  uses multiformula grading.
     */
    boolean isMathMLEnabled(HttpServletRequest requestObj){
        if(super.isMathMLEnabled(requestObj) && enableMathML){
            return true;
        }
        return false;
    }

    /**
     * Convert a comma delimited list of strings to a Vector.
     *
     * @param list the list of Strings to be converted to a Vector.
     * @return a Vector that contains the comma delimited list of strings.
     * @see Vector
     */
    public static Vector commaListToVector(String list) {
        // Stack is used here only as an ordered Vector, so tokens keep their list order.
        // StringTokenizer skips empty tokens between adjacent commas, so "a,,b" yields two
        // entries. Each token is trimmed and passed through Response.unescape. An empty string
        // gives an empty vector, which callers reject as an empty blank.
        Stack st = new Stack();
        for (StringTokenizer stz = new StringTokenizer(list,",");
             stz.hasMoreTokens();) st.push(Response.unescape(stz.nextToken().trim()));
        return st;
    }

    // The DISPLAY question is a vector of one of two object types, namely String or Integer,
    // where Integer acts as a place holder for a fill-in-the-blank space.
    private Vector question;
    /**
     * Per blank (0-based), the Vector of accepted answer strings. Element 0 is the one shown as
     * the correct answer and the only one menu grading accepts. Entries can be null while init is
     * still filling them, and isComplete rejects such gaps.
     */
    private Vector blank = new Vector();
    /**
     * Pool of strings offered in the shared drop-down for traditional and exact blanks when
     * textboxes are off; its size fixes how many indices the version's ordering string holds.
     */
    private Vector terms;
    /**
     * Number of blanks in the question text: the highest 0-based tag index plus one, so tags <1>
     * and <3> give 3.
     */
    private int tags;
    /**
     * One switch for every traditional and exact blank. True renders text inputs and grades with
     * the whitespace-collapsing comparisons; false renders the shared term menu and grades by
     * exact equality.
     */
    boolean useTextboxes;
    /**
     * Comma list of terms that belong to no blank. When this is set and terms is not, isComplete
     * places these ahead of the blank answers in the term pool.
     */
    private String extraTerms;
    
    /**
     * Per blank, an Integer grading mode built from the constants below. Null entries left by init
     * are set to TRADITIONAL_GRADING in isComplete.
     */
    private Vector grading = new Vector();
    /**
     * Low four bits select the input and display kind. Switches that only care about formula entry
     * mask with this, so FORMULA_GRADING | MULTI (0x11) masks to 1 and is posed and read like a
     * formula blank.
     */
    private static final int MAJOR_GRADING_MODE_MASK = 0x0F;
    private static final int MINOR_GRADING_MODE_MASK = 0xF0;
    private static final int TRADITIONAL_GRADING = 0;
    private static final int FORMULA_GRADING = 1;
    private static final int MENU_GRADING = 2;
    private static final int EXACT_GRADING = 3;
    /**
     * Flag combined only with FORMULA_GRADING. Switches on the unmasked value (isCorrect,
     * getFormatErrors and both writers) use it to tell multiformula blanks apart.
     */
    private static final int MULTI = 0x10;
    /**
     * Cleared once any blank gets the multiformula grader; nothing in this class sets it back to
     * true.
     */
    private boolean enableMathML = true;
    
    /**
     * Returns HTML in which the given response is presented
     * with comments on its workings as well as the problem text.
     */
    public String commentOnResponseInHtml(Response r,
                                          double grade,
                                          Version v,
                                          Assignment.FeedbackPolicy fbPolicy) {
        // corrText collects the question with each blank's correct answer, and respText the same
        // text with the learner's answers. Both are built in one pass so the two columns line up.
        final String HILITE_CORR = "<span style=\"background-color: #ccffcc\"><tt><b>";
        final String CLOSE_CORR = "</b></tt></span>";
        final String HILITE_INCORR = "<span style=\"color: red; background-color: yellow\"><tt><b><u>&nbsp;&nbsp;";
        final String CLOSE_INCORR = "&nbsp;&nbsp;</u></b></tt></span>";

        // gradeField holds raw values for grading, and displayField holds HTML-escaped or
        // display-formatted values for output. With a null response, both are tags empty strings.
        String[] gradeField = getValues(r,false), displayField = getValues(r, true);
        Enumeration e = question.elements();
        StringBuffer corrText = new StringBuffer(),
             respText = new StringBuffer();
        int gradeCounter = 0;
    	
        while (e.hasMoreElements()) {
            Object thing = e.nextElement();
            if (thing instanceof String) {
                try {
                    // Literal text is randomized separately for each copy. A failure aborts the
                    // whole page and returns the error report instead.
                    corrText.append(randomizeText((String)thing, v));
                    respText.append(randomizeText((String)thing, v));
                } catch (RandomizationException ex) {

                    ex.printStackTrace();
                    final String localizedErrorReport = reportRandomizationError(
                                    MessageUtils.getMessage("CompleteSentence.Question"),
                                    (String)thing, ex);
                    return localizedErrorReport;
                }
            } else {
                int k = ((Integer)thing).intValue();
                // A correct blank shows the learner's own value in both columns with the green
                // highlight, and it counts toward the full-credit test below.
                if (isCorrect(gradeField[k],k,v)) {
                    corrText.append(HILITE_CORR)
                            .append(displayField[k])
                            .append(CLOSE_CORR);
                    respText.append(HILITE_CORR)
                            .append(displayField[k])
                            .append(CLOSE_CORR);

                    gradeCounter++;
                } else {
                    String ans;
                    try {
                        // For a wrong blank, the correct column shows the first accepted answer,
                        // randomized and, for formula blanks, formatted by getDisplayAnswer. Any
                        // exception here ends rendering with an error report.
                        ans =  randomizeText((String)((Vector)blank.get(k)).get(0), v);
                    } catch(Exception ex) {
                        return reportRandomizationError(
                                        MessageUtils.getMessage("CompleteSentence.Question"),
                                        (String)((Vector)blank.get(k)).get(0), ex);
                    }
                    corrText.append(HILITE_CORR)
                            .append(getDisplayAnswer(ans, k, (StringListResponse)r))
                            .append(CLOSE_CORR);
                    respText.append(HILITE_INCORR)
                            .append(displayField[k])
                            .append(CLOSE_INCORR);

                }
            }
        }
        
        // Default to displaying as much as possible if feedback policy isn't specified
        Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy, cmtPolicy;
        if (fbPolicy == null) {
            ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
            cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        } else {
            ansPolicy = fbPolicy.getAnswerPolicy();
            cmtPolicy = fbPolicy.getCommentPolicy();
        }
        StringBuffer sb = new StringBuffer();
        sb.append(getRefdHintsAsHtml(r));
        sb.append("\n\n<TABLE>\n");
        sb.append("<TR>\n");
        sb.append("<TD WIDTH=\"20\"></TD>\n");
        sb.append("<TD>\n");
        sb.append("<TABLE BORDER=\"1\" CELLPADDING=\"5\" WIDTH=\"650\">");
        // The response is fully correct only when every blank counted, for example 3 correct out
        // of tags 3. ALWAYS falls through to CORRECT_RESPONSE, so both columns appear, while
        // INCORRECT_RESPONSE and NEVER show only the learner's column.
        if (gradeCounter == tags) {//correct response
            switch(ansPolicy) {
                case ALWAYS:

                case CORRECT_RESPONSE:
                    sb.append("<TR><TH class=\"detailHeading\">").append(MessageUtils.getMessage("CompleteSentence.YourResponse")).append("</TH><TH class=\"detailHeading\">").append(MessageUtils.getMessage("CompleteSentence.CorrectResponse")).append("</TH></TR>\n");
                    sb.append("<TR><TD>\n").append(respText).append("</TD>\n");
                    sb.append("<TD>\n").append(corrText).append("</TD>\n</TR>\n");
                    break;
                case INCORRECT_RESPONSE:
                case NEVER:
                    sb.append("<TR><TH class=\"detailHeading\">").append(MessageUtils.getMessage("CompleteSentence.YourResponse")).append("</TH></TR>\n");
                    sb.append("<TR><TD>\n").append(respText).append("</TD></TR>\n");
                    break;
                default:
            }
        } else {//incorrect response
            // Mirror of the case above: ALWAYS falls through to INCORRECT_RESPONSE to reveal the
            // correct column, and CORRECT_RESPONSE and NEVER hide it.
            switch(ansPolicy) {
                case ALWAYS:

                case INCORRECT_RESPONSE:
                    sb.append("<TR><TH class=\"detailHeading\">").append(MessageUtils.getMessage("CompleteSentence.YourResponse")).append("</TH><TH class=\"detailHeading\">").append(MessageUtils.getMessage("CompleteSentence.CorrectResponse")).append("</TH></TR>\n");
                    sb.append("<TR><TD>\n").append(respText).append("</TD>\n");
                    sb.append("<TD>\n").append(corrText).append("</TD>\n</TR>\n");
                    break;
                case CORRECT_RESPONSE:
                case NEVER:
                    sb.append("<TR><TH class=\"detailHeading\">").append(MessageUtils.getMessage("CompleteSentence.YourResponse")).append("</TH></TR>\n");
                    sb.append("<TR><TD>\n").append(respText).append("</TD></TR>\n");
                    break;
                default:
            }
        }
        sb.append("</TABLE>");
        sb.append("</TD>\n");
        sb.append("<TD WIDTH=\"20\"></TD>\n");
        sb.append("<TD>");
        // The verdict cell beside the inner table uses the same all-blanks-correct test as the
        // column choice.
        sb.append((gradeCounter == tags) ? "<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>" + MessageUtils.getMessage("Button.Correct.Label") + "</font></b></div>" : "<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>" +  MessageUtils.getMessage("Button.Incorrect.Label") + "</font></b></div>");
        sb.append("</TD>\n");
        sb.append("</TR>\n");
        if (gradeCounter == tags) {//correct response
            // The comment row appears only when the comment policy matches the outcome. A
            // randomization failure in the comment replaces the whole page with the error report.
            switch(cmtPolicy) {
                case ALWAYS:
                case CORRECT_RESPONSE:
                    if (this.comment != null) {
                        sb.append("<tr><td colspan=\"4\"><b>").append(MessageUtils.getMessage("CompleteSentence.Comment")).append("</b></td></tr>\n");
                        try {
                            sb.append("<tr><td colspan=\"4\">").append(randomizeText(this.comment, v)).append("</td></tr>\n");
                        } catch (RandomizationException ex) {

                        ex.printStackTrace();
                        return reportRandomizationError(
                                        MessageUtils.getMessage("CompleteSentence.Question"),
                                        this.comment, ex);
                        }
                    }
                    break;
                default:
            }
        } else {//incorrect response
            // Same comment logic for a wrong response; ALWAYS falls through to INCORRECT_RESPONSE.
            switch(cmtPolicy) {
                case ALWAYS:

                case INCORRECT_RESPONSE:
                    if (this.comment != null) {
                        sb.append("<tr><td colspan=\"4\"><b>").append(MessageUtils.getMessage("CompleteSentence.Comment")).append("</b></td></tr>\n");
                        try {
                            sb.append("<tr><td colspan=\"4\">").append(randomizeText(this.comment, v)).append("</td></tr>\n");
                        } catch (RandomizationException ex) {

                        ex.printStackTrace();
                        return reportRandomizationError(
                                        MessageUtils.getMessage("CompleteSentence.Question"),
                                        this.comment, ex);
                        }
                    }
                    break;
                default:
            }

        }
        // Closes the outer layout table opened before the answer table.
        sb.append("</TABLE>");
        return sb.toString();
    }

    /**
     * Skips leading characters at or below the space code and turns each later run of them into
     * one space. A trailing run is dropped, because a space is written only when a visible
     * character follows. For example, "  a \t b  " gives "a b".
     */
    private static String formatWhitespace(String s) {
        StringBuffer b = new StringBuffer(s.length());
        char[] c = s.toCharArray();
        boolean followingWhiteSpace = false;
        int i;
        for (i=0; i<c.length; i++)
            if (c[i]>' ') break;
        for (; i<c.length; i++)
            if (c[i]>' ')
                if (followingWhiteSpace)
                    { b.append(' '); followingWhiteSpace = false; b.append(c[i]); }
                else
                    b.append(c[i]);
            else
                followingWhiteSpace = true;
        return b.toString();
    }
    
    /** Returns a message for the first blank that is empty or cannot be parsed, or null if there is none. */
    public String getFormatErrors(Response r, Version v) {
        String[] field = getValues(r,false);
        // Only the first tags values are checked, in blank order, and the first problem found is
        // returned.
        for (int i=0; i<tags; i++) {
            // A menu left on its placeholder option counts as empty, since an option without a
            // value attribute submits its own text.
            if ((field[i].length()==0) || (field[i].equals(MessageUtils.getMessage("CompleteSentence.ClickForList"))))
                return MessageUtils.getMessage("CompleteSentence.EmptyBlanks");
            // The switch uses the unmasked mode, so plain formula blanks must parse as a Parser
            // expression and multiformula blanks as a MultiNTuple; the parser's message comes back
            // wrapped in tt tags. Other modes get no syntax check.
            switch(((Integer)grading.get(i)).intValue()){
            case FORMULA_GRADING:
                try { Parser p = new Parser(field[i]); }
                catch(Exception e)
                    { return "<tt>" + e.getMessage() + "</tt>"; }
                break;
            case FORMULA_GRADING | MULTI:
                try { MultiNTuple mNT = new MultiNTuple(field[i]); }
                catch(Exception e)
                    { return "<tt>" + e.getMessage() + "</tt>"; }
                break;
            }
        }
        return null;
    }
    
    /**
     * Returns one string per submitted value. Formula and multiformula blanks, matched through the
     * major mask, get the math response, display-formatted when forDisplay is true and empty if it
     * cannot be read. Other blanks get the raw value, HTML-escaped for display. A null response
     * yields tags empty strings, so posing and commenting work before any answer exists.
     */
    private String[] getValues(Response r, boolean forDisplay) {
        String[] f;
        if (r!= null){
            StringListResponse slr = (StringListResponse)r;
            f = new String[slr.getSize()];
            for (int i=0; i<f.length; i++)
                {
                    int gradingMode = ((Integer)grading.get(i))
                                          .intValue()
                                          & MAJOR_GRADING_MODE_MASK;
                    
                    if (gradingMode == FORMULA_GRADING) {
                        try {
                            f[i] = forDisplay ? getDisplayMathResponse(i, slr)
                                   : getMathResponse(i, slr);
                        }
                        catch (MathQuestionException e) { f[i] = ""; }
                    }
                    else f[i] = forDisplay ? escapeHtml((String)slr.getValue(i))
                                : (String)slr.getValue(i);
                }
        }
        else {
            f = new String[tags];
            for (int i = 0; i < f.length; i++) f[i] = "";
        }
        return f;
    }

    /**
     * Replaces the five HTML-special characters with entities, so a learner's text appears
     * literally in the feedback markup; null passes through.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Formula blanks, including multiformula ones, are formatted by getDisplayMathAnswer together
     * with the learner's response; other answers are returned unchanged.
     */
    private String getDisplayAnswer(String		ans,
                                    int            i,
                                    StringListResponse  slr
                                   ) {
        int gradingMode = ((Integer)grading.get(i)).intValue()
                              & MAJOR_GRADING_MODE_MASK;

        if (gradingMode == FORMULA_GRADING) return getDisplayMathAnswer(ans, i, slr);
        else return ans;
    }
    
    /**
     * Encodes the term order for a version as dot-separated indices, for example "2.0.1" for three
     * terms, which readVersion parses back. initialize() is called when the terms pool is still
     * null.
     */
    String getLocalVersion(RandomizationVariables vars){
        StringBuffer sb = new StringBuffer();
        if(terms==null) initialize();
        int[] perm = getPerm(terms.size());
        // The last index is appended after the loop, so no trailing dot is written.
        for(int i = 0; i < perm.length - 1; i++){
            sb.append(perm[i]).append(".");
        }
        sb.append(perm[perm.length - 1]);
        return sb.toString();
    }
    
    /**
     * Asks AnswerSheet.getSelection for n of n items, giving one index per term.
     */
    private int[] getPerm(int n){
            return AnswerSheet.getSelection(n, n);
    }

    /**
     * The score is the fraction of blanks judged correct, so 2 of tags 3 gives about 0.667. tags
     * is at least one once question text has been parsed, because of the increment after tag
     * parsing.
     */
    public double grade(Response r, Version v) {
        String[] field = getValues(r,false);
        int score = 0;
        for (int i=0; i<tags; i++)
            score += isCorrect(field[i],i,v)? 1: 0;
        return (double)score / (double)tags;
    }

    /**
     * Dispatches on the unmasked mode. Formula, menu and multiformula each have their own check,
     * while traditional and exact go to isCorrectBlank with the mode passed on. A randomization
     * failure, or an index past the end of grading or blank, counts as wrong instead of failing
     * the grade.
     */
    private boolean isCorrect(String response, int i, Version v) {
        try {
            int gradingMode = ((Integer)grading.get(i)).intValue();

            switch (gradingMode) {
                case FORMULA_GRADING:                    

                    return isCorrectFormula(response, i, v);
                case MENU_GRADING:
                    
                    return isCorrectMenu(response, i, v);
                case FORMULA_GRADING | MULTI:

                    return isCorrectMultiFormula(response, i, v);
                default:
                    return isCorrectBlank(response, i, v, gradingMode);
            }
        }
        catch(RandomizationException e) { return false; }
        catch(ArrayIndexOutOfBoundsException obX) { return false; }
    }
    
    /**
     * Only the first accepted answer, randomized for this version, is correct, and the comparison
     * is exact, matching the option text appendMenuSRO builds from the same list.
     */
    private boolean isCorrectMenu(String response, int i, Version v)
        throws RandomizationException {
            Vector list = (Vector)blank.get(i);
            return response.equals(randomizeText((String)list.get(0), v));
    }
    
    /**
     * Each accepted answer is numerically randomized and parsed, then compared with the parsed
     * response through Parser.equals. Any exception for one candidate, including a response that
     * fails to parse, just moves on to the next, so the result is false only when no candidate
     * matches.
     */
    private boolean isCorrectFormula(String response, int k, Version v)
        throws RandomizationException {
            Vector list = (Vector)blank.get(k);
            for (int i=0; i<list.size(); i++) {
                String corr = (String)list.get(i);
                Parser p, q;
                try{
                    p = new Parser(randomizeNumeric(corr, v), 4);
                    q = new Parser(response);
                    if (p.equals(q)) return true;
                }
                catch(Exception e){ continue; }
            }
            return false;
    }

    /**
     * Same candidate loop as isCorrectFormula, but both sides are built as MultiNTuple instead of
     * Parser.
     */
    private boolean isCorrectMultiFormula(String response, int k, Version v)
        throws RandomizationException {
            Vector list = (Vector)blank.get(k);
            for (int i=0; i<list.size(); i++) {
                String corr = (String)list.get(i);
                MultiNTuple p, q;
                try{
                    p = new MultiNTuple(randomizeNumeric(corr, v), 4);
                    q = new MultiNTuple(response);
                    if (p.equals(q)) return true;
                }
                catch(Exception e){ continue; }
            }
            return false;
    }
    
    
    /**
     * Textbox blanks compare each randomized accepted answer with the response after normalising
     * both sides. Menu blanks, used when textboxes are off, need exact equality with a randomized
     * candidate, as the shared menu offers term text randomized the same way.
     */
    private boolean isCorrectBlank(String response, int blankIndex, Version v, int hashType)
            throws RandomizationException {
        if (useTextboxes) {
            Vector acceptableResponseList = (Vector) blank.elementAt(blankIndex);

            for (int j = 0; j < acceptableResponseList.size(); j++) {
                String correct = randomizeText((String)acceptableResponseList.elementAt(j), v);

                /* Exact grading keeps case; otherwise case is ignored.
                 * Both collapse runs of spaces and tabs.
                 */
                boolean isMatch;
                switch (hashType) {
                    case EXACT_GRADING:
                        isMatch = exactHash(response).equals(exactHash(correct));
                    break;
                    default:
                        // Neither normaliser trims, so a single leading space still makes " Paris"
                        // differ from "Paris". "New  York" matches "new york" here but not under
                        // exact grading.
                        isMatch = hash(response).equals(hash(correct));
                }
                if (isMatch) return true;
            }
            return false;
        } else {
            Vector list = (Vector)blank.elementAt(blankIndex);
            for (int i = 0; i < list.size(); i++){
                if (randomizeText((String)list.elementAt(i), v).equals(response))
                    return true;
            }
            return false;
        }
    }

    /**
     * Collapses runs of two or more spaces or tabs into a single space
     * @param s the given String Object
     */
    private String exactHash(final String s) {
        return s.replaceAll("[ \t]{2,}", " ");
    }

    /**
     * Lowercases and collapses runs of two or more spaces or tabs into a single space
     * @param s the given String Object
     */
    private String hash(final String s) {
        return s.toLowerCase().replaceAll("[ \t]{2,}", " ");
    }
    
    public void readElementsFrom(Ques ques)
    throws InitException {
        super.readElementsFrom(ques);

        final String qText = trimEmptifyNull(ques.text);

        // Parse the question text
        Enumeration e = new Enumeration() {
            StringTokenizer t;
            { t = new StringTokenizer(trimNullifyEmpty(qText),"<>",true); };
            public boolean hasMoreElements() { return t.hasMoreElements(); }
            public Object nextElement() {
                String s = t.nextToken();
                if (!s.equals("<")) return s;
                s = t.nextToken();
                Integer k;
                try { k = new Integer(Integer.parseInt(s)-1); }
                catch(NumberFormatException e)
                    { if (t.nextToken().equals(">"))
                          return "<"+s+">";
                      else
                          throw new java.util.NoSuchElementException(MessageUtils.getMessage("CompleteSentence.IncompleteTag")+" <"+s); };
                if (!t.nextToken().equals(">"))
                    throw new java.util.NoSuchElementException(MessageUtils.getMessage("CompleteSentence.IncompleteTag")+" <"+s);
                return k; }
        };

        // Literal strings and blank indices are stored in order. tags tracks the largest index
        // seen and becomes a count through the increment below, so tags <2> then <1> give 2.
        question = new Stack();
        while (e.hasMoreElements()) {
            Object thing = e.nextElement();
            if (thing instanceof Integer) {
                int k = ((Integer)thing).intValue();
                tags = (tags > k)?tags:k;			// Compute max blank index
            }
            ((Stack)question).push(thing);
        }
        tags++;
        
        // The blank and grading vectors are sized to the XML blank list, and entry i of that list
        // becomes blank index i.
        final Vector qBlanks = ques.blanks;
        blank.setSize(qBlanks.size());
        grading.setSize(qBlanks.size());
        for (int i = 0; i < qBlanks.size(); i++) {
            Blank qBlank = (Blank)qBlanks.get(i);

            // An empty answer list is rejected, since grading and display read element 0 of each
            // blank.
            Vector v = commaListToVector(trimEmptifyNull(qBlank.getText()));
            if (v == null || v.size() == 0) {
                throw new InitException(MessageUtils.getMessage("CompleteSentence.CannotHaveEmptyField"));
            }
            blank.setElementAt(v, i);
            // Grader names map to modes. multiformula also disables MathML, text and exact also
            // switch every blank to textboxes, and an unknown or missing grader means traditional.
            String grader = trimNullifyEmpty(qBlank.getGrader());
            if (grader != null){
                if (grader.equals("menu")) grading.set(i,new Integer(MENU_GRADING));
                else if (grader.equals("formula"))
                    grading.set(i, new Integer(FORMULA_GRADING));
                else if (grader.equals("multiformula"))
                    { grading.set(i, new Integer(FORMULA_GRADING | MULTI)); this.enableMathML = false; }
                else if (grader.equals("text"))
                    { grading.set(i, new Integer(TRADITIONAL_GRADING)); useTextboxes = true; }
                else if (grader.equals("exact"))
                    { grading.set(i, new Integer(EXACT_GRADING)); useTextboxes = true; }
                else grading.set(i, new Integer(TRADITIONAL_GRADING));
            } else grading.set(i, new Integer(TRADITIONAL_GRADING));
        }
        // Explicit terms take priority. Extra terms are kept only when no terms list is given, for
        // isComplete to merge with the blank answers.
        if (trimNullifyEmpty(ques.terms) != null) terms = commaListToVector(ques.terms.trim());
        else if (trimNullifyEmpty(ques.extra) != null) extraTerms = ques.extra.trim();

        // This is read after the graders, so an input format other than text turns textboxes back
        // off even when a text or exact grader turned them on.
        if (ques.format != null) {
            String input = trimNullifyEmpty(ques.format.getInput());
            if (input != null) useTextboxes = input.equalsIgnoreCase("text");
        }
    }
    
    // Create/read this instance of the question from problem file
    public void init(final String[] fields, final String value)
        throws InitException {
        if (fields[0].equals("question")) {
            // Same tag tokenizer as readElementsFrom, applied to the raw value without trimming.
            Enumeration e = new Enumeration() {
                StringTokenizer t;
                { t = new StringTokenizer(value,"<>",true); };
                public boolean hasMoreElements() { return t.hasMoreElements(); }
                public Object nextElement() {
                    String s = t.nextToken();
                    if (!s.equals("<")) return s;
                    s = t.nextToken();
                    Integer k;
                    try { k = new Integer(Integer.parseInt(s)-1); }
                    catch(NumberFormatException e)
                        { if (t.nextToken().equals(">"))
                              return "<"+s+">";
                          else
                              throw new java.util.NoSuchElementException(MessageUtils.getMessage("CompleteSentence.IncompleteTag")+" <"+s); };
                    if (!t.nextToken().equals(">"))
                        throw new java.util.NoSuchElementException(MessageUtils.getMessage("CompleteSentence.IncompleteTag")+" <"+s);
                    return k; }
            };
            question = new Stack();
            while (e.hasMoreElements()) {
                Object thing = e.nextElement();
                if (thing instanceof Integer) {
                    int k = ((Integer)thing).intValue();
                    tags = (tags > k)?tags:k;			// Compute max blank index
                }
                ((Stack)question).push(thing);
            }
            tags++;
        } else if (fields[0].equals("blank")) {
            // Blank numbers are 1-based in the file. The vector grows as needed, leaving null
            // holes that isComplete reports, and defining the same blank twice is an error.
            int i = Integer.parseInt(fields[1])-1;
            if (i >= blank.size()) blank.setSize(i+1);
            else if (blank.elementAt(i) != null)
                    throw new InitException(MessageUtils.getMessage("CompleteSentence.BlankAlreadyDefined", new Object[] { new Integer(i) }));
            Vector v = commaListToVector(value);
            if (v == null || v.size() == 0) {
                throw new InitException(MessageUtils.getMessage("CompleteSentence.CannotHaveEmptyField"));
            }
            blank.setElementAt(v, i);
            
        } else if (fields[0].equals("terms")) {
            terms = commaListToVector(value);
        } else if (fields[0].equals("extra")) {
            extraTerms = value;
        } else if (fields[0].equals("format") && fields[1].equals("input")) {
            // Unlike the XML path, this comparison is case-sensitive. A later text or exact grader
            // line can still turn textboxes on, and a later format line overrides an earlier
            // grader.
            useTextboxes = value.equals("text");
        
        } else if (fields[0].equals("grader")) {
            // Grader numbers are 1-based, and names map as in readElementsFrom. Entries for blanks
            // with no grader stay null until isComplete defaults them.
            int i = Integer.parseInt(fields[1])-1;
            
            if (i >= grading.size())
                grading.setSize(i+1);
            

            	
            if (value.equals("menu")) grading.set(i,new Integer(MENU_GRADING));
            else if (value.equals("formula"))
                    grading.set(i, new Integer(FORMULA_GRADING));
            else if (value.equals("multiformula"))
                { grading.set(i, new Integer(FORMULA_GRADING | MULTI)); this.enableMathML = false; }
            else if (value.equals("text"))
                { grading.set(i, new Integer(TRADITIONAL_GRADING)); useTextboxes = true; }
            else if (value.equals("exact"))
                { grading.set(i, new Integer(EXACT_GRADING)); useTextboxes = true; }
            else grading.set(i, new Integer(TRADITIONAL_GRADING));
            			

        } else super.init(fields, value);
    }
    
    /**
     * Each failed check appends a message to incompleteMsg and returns through
     * setQuestionOK(false), so only the first problem is reported; success defers to the
     * superclass check.
     */
    protected boolean isComplete() {
        boolean complete = false;
        if (question == null) {
            incompleteMsg.append(MessageUtils.getMessage("CompleteSentence.MissingQuestionField")).append("<BR>");
            return setQuestionOK(complete);
        }

        if (blank.size() == 0) {
            incompleteMsg.append(MessageUtils.getMessage("CompleteSentence.NoBlanksPresent")).append("<BR>");
            return setQuestionOK(complete);
        }

        // Without an explicit pool, terms become the extra terms followed by every answer of every
        // blank in blank order, duplicates included.
        if (terms == null) {
            terms = (extraTerms == null) ? new Vector() : commaListToVector(extraTerms);
            for (Enumeration f = blank.elements(); f.hasMoreElements(); ) {
                Vector v = (Vector)f.nextElement();
                if (v == null) {
                    incompleteMsg.append(MessageUtils.getMessage("CompleteSentence.GapInTagSequence")).append("<BR>");
                    return setQuestionOK(complete);
                }
                for (Enumeration g = v.elements(); g.hasMoreElements(); ) {
                    terms.addElement(g.nextElement());
                }
            }
        } else
        {
            // With an explicit pool, every accepted answer of every blank must appear in it.
            for (Enumeration f = blank.elements(); f.hasMoreElements(); ) {
                Vector v = (Vector)f.nextElement();
                if (v == null) {
                    incompleteMsg.append(MessageUtils.getMessage("CompleteSentence.GapInTagSequence")).append("<BR>");
                    return setQuestionOK(complete);
                }
                for (Enumeration g = v.elements(); g.hasMoreElements(); ) {
                    String missingBlank =  (String)g.nextElement();
                    if (!terms.contains(missingBlank)) {
                        incompleteMsg.append(MessageUtils.getMessage("CompleteSentence.MissingTerm", new String[]{missingBlank}))
                                     .append("<BR>");
                        return setQuestionOK(complete);
                    }
                }
            }
        }

        // Blank tags must appear in order; the reported number is 1-based
        int count = 0;
        for (Enumeration e = question.elements(); e.hasMoreElements(); ) {
            Object thing = e.nextElement();
            // Each tag must equal the running count, so tags must run 1, 2, 3 with none skipped or
            // repeated. For "<1> <3>", the second tag is index 2 while count is 1, and the message
            // names tag 2.
            if (thing instanceof Integer)
                if (((Integer)thing).intValue() != count++) {
                    incompleteMsg.append(MessageUtils.getMessage("CompleteSentence.NoTagPresent", new Object[] { new Integer(count) })).
                    append("<BR>");
                    return setQuestionOK(complete);
                }
        }
        
        // Defaults
        Integer trad = new Integer(TRADITIONAL_GRADING);
        // Trims or pads grading to one entry per tag, and gives traditional grading to any blank
        // without a grader.
        grading.setSize(tags);
        for (int i=0; i<grading.size(); i++)
            if (grading.get(i) == null) grading.set(i, trad);
        
        complete = super.isComplete();
        return setQuestionOK(complete);
    }
    
    /**
     * Emits a hidden field carrying the blank count, then the text with one input per blank named
     * ans.<id>.<k>, with k 0-based. The mode switch uses the major mask, so multiformula blanks
     * get formula entry fields.
     */
    public String poseInHtml(String id, Response prev, Version v,
                             HttpServletRequest request){
        String[] field = getValues(prev, false);
        StringBuffer sb = new StringBuffer();
        boolean atLeastOneMathModeSRO = false;

        sb.append(getResponseTypeTag(id));
        sb.append("<input type=hidden name=\"ans.").append(id).append(".length\" value=").append(tags).append(">\n");
        Enumeration e = question.elements();
        try {
            while (e.hasMoreElements()) {
                Object thing = e.nextElement();
                if (thing instanceof String) {
                    sb.append(randomizeText((String)thing, v));
                } else {
                    int k = ((Integer)thing).intValue();
                    switch(((Integer)grading.get(k)).intValue() & MAJOR_GRADING_MODE_MASK) {
                        
                        case TRADITIONAL_GRADING:
                        case EXACT_GRADING:
                            appendTraditionalSRO(sb, id, k, field[k], v);
                            break;
                        case FORMULA_GRADING:
                            appendFormulaSRO(sb, id, k,
                                             (StringListResponse)prev, v, request);
                            atLeastOneMathModeSRO = true;
                            break;

                        case MENU_GRADING:
                            appendMenuSRO(sb, id, k, field[k], v);                        
                    }
                }
            }
            // Formula entry help, a help link unless lockdown is required, and the entry-mode
            // switch are added once, and only if a formula field was rendered.
            if (atLeastOneMathModeSRO) {
                sb.append("<br><br>");
                sb.append(MessageUtils.getMessage("CompleteSentence.EntryBoxesDescription"));
                sb.append("<BR>\n");
                if (!getLockdownRequired(request)) {
                    sb.append("<a href=\"").
                       append(getMathHelpURL(request)).
                       append("\">").
                       append(MessageUtils.getMessage("CompleteSentence.Help")).
                       append("</a>");
                    sb.append(" | ");
                }
                sb.append("<A class='changeMathMode' href='#'>");
                sb.append(getSwitchEntryModeMessage(request)).append("</A>\n");
            }
        } catch (RandomizationException ex) {
            ex.printStackTrace();
            return reportRandomizationError(
                                MessageUtils.getMessage("CompleteSentence.Question"),
                                sb.toString(), ex);
        }
        return sb.toString();
    }
    
    /**
     * Builds a drop-down of this blank's own answers in the order from getMenuPerm, preceded by
     * the placeholder option that getFormatErrors treats as empty. A term that fails to randomize
     * is shown raw, and the option equal to the previous answer is preselected.
     */
    private void appendMenuSRO(StringBuffer sb, String id, int k, String prev, Version vers){
            Vector list = getBlank(k);
            int[] perm = getMenuPerm(k, vers);
            sb.append("<select name =\"ans.").append(id).append(".").append(k).append("\">\n");
            sb.append("<option>").append(MessageUtils.getMessage("CompleteSentence.ClickForList")).append("</option>\n");
            for (int i= 0; i < list.size(); i++){
                String term = (String)list.get(perm[i]);
                String randomized = term;
                try{
                    randomized = randomizeText(term, vers);
                }catch(RandomizationException e){}
                sb.append("<option").append(randomized.equals(prev) ? " selected" : "");
                sb.append(">");
                sb.append(randomized).append("</option>\n");
            }
            sb.append("</select>\n");
    }
    
    /**
     * Derives the order of blank k's n answers from the version's ordering over the whole term
     * pool. It takes blank k's answers to sit at pool positions start to start+n-1, where start is
     * the answer count of earlier blanks, records each one's local index at its permuted position,
     * then reads the positions in order. For example, bigPerm [2,0,1] with start 0 and n 2 gives
     * target [2,0,1] and result [1,0].
     */
    private int[] getMenuPerm(int k, Version vers){
        int start = 0;
        for(int i = 0; i < k; i++){
            start += getBlank(i).size();
        }
        int n = getBlank(k).size();
        int[] bigPerm = readVersion(vers),
             target = new int[bigPerm.length],
             ret = new int[n];
        for(int i=start; i< start + n; i++){
            // Local indices are stored 1-based, so 0 can mark slots holding other blanks' terms.
            target[bigPerm[i]] = i - start + 1;
        }
        int p = 0;
        for(int i=0; i< target.length; i++){
            if(target[i] > 0){
                ret[p++] = target[i] - 1;
            }
        }
        return ret;
    }
    
    private Vector getBlank(int k){
        return (Vector)blank.get(k);
    }
    
    /**
     * Delegates to insertEntryField with the blank index and the total blank count.
     */
    private void appendFormulaSRO(StringBuffer sb, String id,
                                  int k, StringListResponse prev, Version vers,
                                  HttpServletRequest request
                                 ) {
        insertEntryField(sb, id, k, tags, prev, 1, request, false);
    }

    private void appendTraditionalSRO(StringBuffer sb, String id, int k,
                                      String prev, Version vers){
        int[] perm = readVersion(vers);
        // Menu mode lists the whole term pool, in the version's order, behind the placeholder
        // option, and preselects the option equal to the previous answer.
        if (!useTextboxes){
            sb.append("<select name =\"ans.").append(id).append(".").append(k).append("\">\n");
            sb.append("<option>").append(MessageUtils.getMessage("CompleteSentence.ClickForList")).append("</option>\n");
            for(int j = 0; j < terms.size(); j++) {
                String term = (String)terms.get(perm[j]);
                String randomized = term;
                try{
                    randomized = randomizeText(term, vers);
                }catch(RandomizationException e){}
                sb.append("<option").append(randomized.equals(prev) ? " selected" : "");
                sb.append(">");
                sb.append(randomized).append("</option>\n");

            }
            sb.append("</select>\n");
        } else {
            // Text mode sizes the box from the randomized first answer as 8*(len/8)+12, so 5
            // characters give 12 and 10 give 20. The size is raised to the previous answer's
            // length when that is longer, and stays 12 if randomization fails.
            int size = 12;
            try {
                String ans = (String)((Vector)blank.elementAt(k)).elementAt(0);
                String randomized = randomizeText(ans, vers);
                size = randomized.length();

                // 8 is sufficiently small to include small terms
                // 12 is sufficiently large to exclude small terms such as 1)
                //
                size = 8*(size/8) + 12;
                size = (size < prev.length()) ? prev.length() : size;
            } catch (RandomizationException ex) {

            }
            sb.append("<input type=textbox size=").append(size).append(" name =\"ans.").append(id).append(".").append(k).append("\" ");
            sb.append("value=\"").append(CGI.quoteEscape(prev)).append("\">\n");
        }
    }
    
    /**
     * Parses the first terms.size() dot-separated indices of the version's local string, the
     * format getLocalVersion writes. Fewer tokens make StringTokenizer throw
     * NoSuchElementException, and a non-numeric token throws NumberFormatException. It is called
     * in textbox mode too, so those versions also need the ordering string.
     */
    private int[] readVersion(Version vers){
        int size = terms.size();
        int[] perm = new int[size];
        StringTokenizer st =
            new StringTokenizer(vers.getLocal(), ".");
        for(int i = 0; i < size; i++){
            perm[i] = Integer.parseInt(st.nextToken());
        }
        return perm;
    }
    
    /**
     * Plain-text version of the question: each blank becomes a run of underscores sized from its
     * unrandomized first answer as 8*(len/8)+4, so 5 characters give 4 and 9 give 12. The whole
     * text is randomized once at the end, and a failure returns the error report.
     */
    public String poseInStaticHtml(Version v) {
        StringBuffer sb = new StringBuffer(MessageUtils.getMessage("CompleteSentence.FillInBlanks")+"<p>");
        for (Enumeration e = question.elements(); e.hasMoreElements(); ) {
            Object thing = e.nextElement();
            if (thing instanceof String) {
                sb.append((String)thing);
            } else {
                int k = ((Integer)thing).intValue();
                int size = ((String)((Vector)blank.elementAt(k)).elementAt(0)).length();
                size = 8*(size/8) + 4;
                    // First term is sufficiently large to include small terms
                for (int i = 0; i < size; i++) sb.append("_");
            }
        }

        try {
            return randomizeText(sb.toString(), v);
        } catch (Exception ex) {
            return reportRandomizationError(
                                MessageUtils.getMessage("CompleteSentence.Question"),
                                sb.toString(), ex);
        }
    }


    /**
     * Joins the escaped strings of a Vector into a comma delimited list.
     * @param v the Vector of String objects
     * @return the escaped strings separated by ", "
     */
    private String vectorToCommaList(final Vector v) {
        // Counterpart of commaListToVector. Each item passes through Response.escape, matching the
        // Response.unescape applied on reading, and the trim there drops the space after each
        // separator. An empty vector gives an empty string.
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = v.elements();;) {
            if (!e.hasMoreElements()) return sb.toString();
            sb.append(Response.escape((String)e.nextElement()));
            if (e.hasMoreElements()) sb.append(", ");
            else return sb.toString();
        }
    }
    
    public void writeElementsTo(Ques ques) {
        super.writeElementsTo(ques);

        // Rebuilds the question text, turning each 0-based Integer back into a 1-based tag such as
        // <2>.
        String quText = "";
        for (Enumeration e = question.elements(); e.hasMoreElements(); )
            {
                Object thing = e.nextElement();
                if (thing instanceof String) quText += (String)thing;
                else
                    quText += "<" + (((Integer)thing).intValue()+1) + ">";
            }
        ques.text = quText;

        ques.blanks = new Vector();
        ques.blanks.setSize(blank.size());
        for (int k=0; k < blank.size(); k++) {
            ques.blanks.setElementAt(new Blank(vectorToCommaList((Vector)blank.elementAt(k))), k);
        }
        // Traditional blanks get no grader attribute, which reads back as traditional. The text
        // grader is not written either; its effect is carried by the text input format set at the
        // end.
        for (int k=0; k < grading.size(); k++) {
            switch(((Integer)grading.get(k)).intValue()) {
            case FORMULA_GRADING | MULTI:
                ques.blanks.get(k).setGrader("multiformula");
                break;
            case FORMULA_GRADING:
                ques.blanks.get(k).setGrader("formula");
                break;
            case MENU_GRADING:
                ques.blanks.get(k).setGrader("menu");
                break;
            case EXACT_GRADING:
                ques.blanks.get(k).setGrader("exact");
                break;
            default:
            }
        }
        // When no extra list is cached, it is derived as the pool terms found in no blank, escaped
        // and joined by commas, and then kept on this object for later calls. A final comma is
        // removed when the result is at least two characters long.
        if (extraTerms == null) {
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<terms.size(); i++) {
                boolean isExtra = true;
                Object term = terms.elementAt(i);
                for (Enumeration e = blank.elements(); e.hasMoreElements(); ) {
                    if (((Vector)e.nextElement()).contains(term)) { isExtra = false; break; }
                }
                if (isExtra) sb.append(Response.escape((String)term)).append(",");
            }
            extraTerms = sb.toString();
            int n = extraTerms.length();
            if (n >= 2 && extraTerms.lastIndexOf(",") == n-1) extraTerms = extraTerms.substring(0, n-1);
        }
        ques.extra = extraTerms;
        if (useTextboxes) ques.format = new Format("Blanks", "text");
    }
    
    /**
     * Same serialisation as writeElementsTo, for the key/value form read by init: question,
     * blank.N and grader.N (1-based), extra and format.input.
     */
    void writeFieldsTo(Hashtable t) {
        super.writeFieldsTo(t);
        String quText = "";
        for (Enumeration e = question.elements(); e.hasMoreElements(); )
            {
                Object thing = e.nextElement();
                if (thing instanceof String) quText += (String)thing;
                else
                    quText += "<" + (((Integer)thing).intValue()+1) + ">";
            }
        t.put("question",quText);

        for (int k=0; k < blank.size(); k++) {
            t.put("blank." + (k+1), vectorToCommaList((Vector)blank.elementAt(k)));
        }
        for (int k=0; k < grading.size(); k++) {
            switch(((Integer)grading.get(k)).intValue()) {
            case FORMULA_GRADING | MULTI:
                t.put("grader."+(k+1), "multiformula");
                break;
            case FORMULA_GRADING:
                t.put("grader."+(k+1), "formula");
                break;
            case MENU_GRADING:
                t.put("grader."+(k+1), "menu");
                break;
            case EXACT_GRADING:
                t.put("grader."+(k+1), "exact");
                break;
            default:
            }
        }

        if (extraTerms == null) {
            StringBuffer sb = new StringBuffer();
            // Walks the pool from the end, so extra terms come out reversed: pool [a, b, c] with
            // none in a blank gives "c,b,a". A comma follows each written term except the one at
            // index 0, and the result is cached in extraTerms.
            for (int i=terms.size(); i > 0; ) {
                String term = (String)terms.elementAt(--i);
                boolean inBlank = false;
                for (Enumeration e = blank.elements(); e.hasMoreElements(); ) {
                    if (((Vector)e.nextElement()).contains(term)) {
                        inBlank = true;
                        break; }
                }
                if (!inBlank) {
                    sb.append(Response.escape(term));
                    if (i>0) sb.append(",");
                }
            }
            extraTerms = sb.toString();
        }
        t.put("extra", extraTerms);
        if (useTextboxes) t.put("format.input", "text");
    }
    
    /**
     * Returns the whole term pool, not the accepted answers per blank, and getSize is this array's
     * length.
     */
    public String[] getAnswer(){
        return (String[])terms.toArray(new String[terms.size()]);
    }

    public int getSize() { return getAnswer().length; }
}
