/*
 * Models a question with one formula answer. The question text and answer expression are read from
 * a Ques element or from field/value pairs, checked by building a Parser on the answer, and
 * written back out. Subclasses supply the parser and the entry-box text. The role argument tells
 * getParser whether it is parsing the author's answer or a student's entry. Grading parses both
 * sides and scores 1 only when the two Parsers are equal. Rendering emits form fields named
 * "ans.<id>.0", so a submission fills response slot 0, and it builds feedback tables governed by
 * the answer and comment policies.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import parser.Parser;

public abstract class AbstractFormulaQuestion extends MathDisplayQuestion implements InlineQuestion,
    QuestionEngineInterface {

	private static final long serialVersionUID = 1L;

	/**
	 * Role codes passed as the second argument of getParser: 0 when parsing the author's answer, 1
	 * when parsing a student's entry.
	 */
	public static final int FOR_CORRECT_ANSWER = 0;
    public static final int FOR_STUDENT_RESPONSE = 1;
    
    private String question;
    private String answer;
    /**
     * Cached parse of a non-algorithmic answer, filled by isComplete() or by the first grade call
     * and reused afterwards. It is never set for algorithmic questions, whose answer changes with
     * each Version.
     */
    private Parser staticAns;
    
    // these need to be overridden for respective situations
    abstract String entryBoxText();
    /**
     * Callers rely on this throwing when m cannot be parsed: isComplete turns the exception
     * message into an incompleteness note, getFormatErrors into a format error, and grade into a
     * score of 0.
     */
    abstract Parser getParser(String m, int role);
    
    public void readElementsFrom(Ques ques) throws InitException {
        super.readElementsFrom(ques);
        question = trimEmptifyNull(ques.text);
        // With no answer element, the field keeps whatever value it already had.
        if ( ques.answer != null ) {
            answer = trimNullifyEmpty(ques.answer.getRegularAnswer());
        }
    }


    /**
     * Only fields[0] is examined. Keys other than "answer" and "question" go to the superclass,
     * and the value is stored exactly as given, without trimming.
     */
    public void init(String[] fields, String value) throws InitException {
        String f = fields[0];
        if ( f.equals("answer") ) {
            answer = value;
        } else if ( f.equals("question") ) {
            question = value;
        } else {
            super.init(fields, value);
        }
    }

    /**
     * Always a one-element array, so getSize returns 1; the element is null when no answer was
     * set.
     */
    public String[] getAnswer() {
        return new String[] { answer };
    }


    public int getSize() {
        return getAnswer().length;
    }


    protected boolean isComplete() {
        // incompleteMsg is cleared first, so only problems found in this call decide the result,
        // together with the superclass check.
        resetIncompleteMsg();
        boolean complete = super.isComplete();
        if ( answer == null ) {
            incompleteMsg.append(MessageUtils.getMessage("AbstractFormulaQuestion.AnswerFieldUnset"));
        }
        if ( question == null ) {
        	// A blank question with no text gets a placeholder instead of an error, so it can
        	// still count as complete.
        	if( isBlank() ){
        		question = MessageUtils.getMessage("AbstractFormulaQuestion.Unset");
        	}else{
        		incompleteMsg.append(MessageUtils.getMessage("AbstractFormulaQuestion.QuestionFieldUnset"));
        	}
        	
        }
        // Try constructing a Parser on the answer. If this does not 
        // succeed, there is something wrong with the expression.
        try {
            // Algorithmic answers are parsed only per Version in isComplete(Version), because
            // their text must be randomized first.
            if ( ! isAlgorithmic() ) {
                staticAns = getParser(answer, FOR_CORRECT_ANSWER);
            }
        } catch ( Exception e ) {
            incompleteMsg.append(e.getMessage());
        }
        // Any message appended above, including a parser exception's text, makes the question
        // incomplete even if the superclass check passed.
        complete &= ( incompleteMsg.length() == 0 );
        return setQuestionOK(complete);
    }


    /**
     * incompleteMsg is not reset here, so anything already in it, for example from isComplete(),
     * also makes this return false.
     */
    protected boolean isComplete(Version v) {
        try {
            if ( isAlgorithmic() ) {
                getParser(
                   randomizeNumeric(answer,v),
                   FOR_CORRECT_ANSWER);
            }
        } catch ( Exception e ) {
            incompleteMsg.append(e.getMessage());
        }
        boolean complete = incompleteMsg.length() == 0;
        return setAlgorithmOK(complete);
    }


    // gives hidden fields with the correct names and no visibility
    public String hideInlineHtml(String id, Response prev, Version v, HttpServletRequest request )
        throws gateway.question.random.RandomizationException {

        // The length field is fixed at 1 because there is one answer slot. The previous value is
        // escaped so that a quote in the student's entry cannot end the value attribute. prev must
        // not be null, since getValue is called on it.
        StringBuffer target = new StringBuffer();
        String name = "ans." + id + ".0";
        String value = (String) prev.getValue(0);
        target.append(getResponseTypeTag(id));
        target.append("<input type=\"hidden\" name=\"ans." + id + ".length\" ");
        target.append("value=\"" + 1 + "\">");
        target.append("<input type=\"hidden\" ");
        target.append("name=\"" + name + "\" ");
        target.append("value=\"" + encodeHtmlText(value) + "\">\n");
        return target.toString();

    }


    public final String poseInlineHtml(String id, Response prevResponse,
                                       Version v, HttpServletRequest request, boolean disable )
        throws gateway.question.random.RandomizationException {

        StringBuffer sb = new StringBuffer();
        try {
            // Any exception while building the field becomes an error report that wraps the
            // partial HTML built so far.
            this.insertEntryField(sb, id, FOR_CORRECT_ANSWER, 1, (StringListResponse)prevResponse, 1, request, disable);
            return sb.toString();
        } catch ( Exception e ) {
            return reportRandomizationError(MessageUtils.getMessage("AbstractFormulaQuestion.Question"), sb.toString(), e);
        }

    }

    public final String poseInlineHtmlForQE(String id, Response prevResponse,
                    Version v, HttpServletRequest request, boolean disable,
                    boolean correct, boolean showIndicators, boolean showAnswer,
                    boolean renderQuestionText)
        throws gateway.question.random.RandomizationException {

        // This buffer is empty when renderQuestionText is false, so the question text is prepended
        // only on request.
        StringBuffer qu = renderQuestionText(v, renderQuestionText);
        StringBuffer sb = new StringBuffer();
        try {

            if(showIndicators){
                // The indicator image is named after the same ans.<id>.0 slot as the input field.
                String imageFieldName = "ans." +  id + "." + 0;

                if(correct){
                    sb.append("&nbsp;<img class=\"questionErrorIndicator\" name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/correct_small.png\">&nbsp;");
                }else{
                    sb.append("&nbsp;<img class=\"questionErrorIndicator\" name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/incorrect_small.png\">&nbsp;");
                }
            }

            // The previous response is shown as read-only text when disabled, or when it is
            // correct and indicators or the answer are displayed. For example, correct=true,
            // showIndicators=true, disable=false shows the escaped value plus a hidden field,
            // while correct=false with disable=false always gets an editable field.
            if((correct && (showIndicators || showAnswer)) || disable){
            	String valueToShow;
            	// A missing or empty response is shown as a disabled, error-styled empty box
            	// rather than as text.
            	if(prevResponse == null || prevResponse.isEmpty()){
            		valueToShow = "<input type=\"text\" class=\"mpl_field error\" disabled=\"disabled\">";
            	}else{
            		// In this branch an incorrect response only occurs when disable is true; it is
            		// wrapped in a span styled as incorrect.
            		if(!correct){
            			valueToShow = "<span class=\"mghIncorrectAnswer\">" + encodeHtmlText(prevResponse.getValues()) + "</span>";
            		}else{ //correct
            			valueToShow = encodeHtmlText(prevResponse.getValues());
            		}
            	}
            	sb.append(valueToShow);
            	
                // The read-only text cannot be submitted, so while the form is still active a copy
                // of the field is placed in a hidden div to keep the response in the submission.
                if(!disable){
                    //put form field in hidden div so that it gets submitted too
                	sb.append("<div class=\"hidden\">");
                    insertTextEntryField( sb, id, FOR_CORRECT_ANSWER, 1, (StringListResponse) prevResponse, 20, disable );
                    sb.append("</div>");
                }
            }else{
                insertEntryField(sb, id, FOR_CORRECT_ANSWER, 1, (StringListResponse) prevResponse, 1, request, disable );
            }
            if(showAnswer){
                sb.append(showCorrectAnswer(prevResponse, v));
            }
            return qu.append(sb.toString()).toString();

        } catch ( Exception e ) {
            // On failure the error report receives only the field HTML, not the question text held
            // in qu.
            return reportRandomizationError(MessageUtils.getMessage("AbstractFormulaQuestion.Question"), sb.toString(), e);
        }

    }

    /**
     * Escapes the five HTML-special characters so student text can go inside markup and attribute
     * values. For example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns null.
     */
    private static String encodeHtmlText(String s) {
        if (s == null) {
            return null;
        }
        // Each input character is examined once, so an '&' produced by an earlier replacement is
        // never escaped a second time. The builder is presized to the input length because the
        // output is never shorter.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private StringBuffer renderQuestionText(Version v, boolean renderQuestionText) throws RandomizationException {
        // Returned empty when renderQuestionText is false, so the caller can append it
        // unconditionally.
        StringBuffer qu = new StringBuffer();
        if(renderQuestionText){
            qu.append(randomizeText(question, v));
            qu.append("<br>\n");
        }
        return qu;
    }

    public final String poseStaticInlineHtml(Version v)
        throws gateway.question.random.RandomizationException {

        // The static form is a fixed blank line of underscores, whatever the Version.
        return "__________";

    }

    public final String poseInHtml(String id, Response prevResponse,
                                   Version v, HttpServletRequest request) {
        StringBuffer sb = new StringBuffer();
        String name = "ans." + id + ".0";
        // The output is the question text, the entry field, the entry-box text, then links: help
        // only when lockdown is not required, a mode switch only when MathML is enabled, and a
        // preview link only when MathML is not in use.
        try {
            sb.append(randomizeText(question, v));
            sb.append("\n<BR>\n<BR>\n");
            this.insertEntryField(sb, id, FOR_CORRECT_ANSWER, 1, (StringListResponse) prevResponse,
                    0, request, false);
            sb.append("\n<BR>\n<BR>\n");
            sb.append( entryBoxText() );
            sb.append("<BR>\n");
            if (!this.getLockdownRequired(request)) {
                sb.append("<A HREF=\"").append(this.getMathHelpURL(request)).append("\">");
                sb.append(MessageUtils.getMessage("AbstractFormulaQuestion.Help")).append("</A>\n");
            }
            if (isMathMLEnabled(request)) {
                sb.append(" | ");
                sb.append("<A class='changeMathMode' href='#'>");
                sb.append(getSwitchEntryModeMessage(request)).append("</A>\n");
            }
            if (!this.useMathML(request) ) {
                sb.append(" | ");
                sb.append(getResponseTypeTag(id));
                // The preview link is built from the same ans.<id>.0 name as the entry field.
                sb.append("<A HREF=\"").append(getPreviewURL(name)).append("\">");
                sb.append(MessageUtils.getMessage("AbstractFormulaQuestion.Preview")).append("</A><br/>\n");
            }
        } catch ( RandomizationException e ) {
            e.printStackTrace();
            return reportRandomizationError(MessageUtils.getMessage("AbstractFormulaQuestion.Question"), sb.toString(), e);
        }
        return sb.toString();
    }
    
    protected String getSwitchEntryModeMessage(HttpServletRequest request) {
    	// The label names the mode the link switches to: users in text mode are offered the
    	// equation editor, and MathML users are offered text mode.
    	if (!this.useMathML(request) ) {
    		return MessageUtils.getMessage("Select.ToEquationEditor");
    	}
        return MessageUtils.getMessage("Select.ToTextMode");
    }

    public final String getFormatErrors(Response r, Version v) {
        // Returns null when the student's slot-0 entry parses, otherwise the parser's message
        // wrapped in tt. Exception types other than the two caught here propagate to the caller.
        try {
            getParser(getMathResponse(0, (StringListResponse) r), 
                      FOR_STUDENT_RESPONSE);
            return null;
        } catch ( NumberFormatException e ) {
            return "<tt>" + e.getMessage() + "</tt>";
        } catch ( MathQuestionException e ) {
            return "<tt>" + e.getMessage() + "</tt>";
        }
    }
    
    
    
    public final double grade(Response r, Version v) {
        try {
            Parser ans;
            // The correct answer comes from one of three sources: a fresh parse of the randomized
            // answer for algorithmic questions, a first-time parse that is then cached in
            // staticAns, or the cached Parser itself.
            if ( isAlgorithmic() ) {
                ans = getParser(
                   randomizeNumeric(answer,v),
                   FOR_CORRECT_ANSWER);
            } else if ( staticAns == null ) {
                ans = getParser(answer,
                                FOR_CORRECT_ANSWER);
                staticAns = ans;
            } else {
                ans = staticAns;
            }
            Parser resp = getParser(getMathResponse(0, (StringListResponse) r), 
                                      FOR_STUDENT_RESPONSE);
            // The score is all or nothing and rests on Parser.equals. Any exception above,
            // including one from a malformed response or a failed randomization, yields 0.
            return (ans.equals(resp)) ? 1 : 0 ;
        } catch ( Exception e ) {
            return 0;
        }
    }

    public final String commentOnResponseInHtml(Response resp, double grade,
                                                Version v, 
                                                Assignment.FeedbackPolicy fbPolicy) {
        StringListResponse slr = (StringListResponse) resp;
        StringBuffer sb = new StringBuffer();
        Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy;
        Assignment.FeedbackPolicy.FEEDBACK_TYPE cmtPolicy;
        
        // A null policy behaves as ALWAYS for both the correct answer and the comment.
        if (fbPolicy == null) {
            ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
            cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        }
        else {
            // get the policies
            ansPolicy = fbPolicy.getAnswerPolicy();
            cmtPolicy = fbPolicy.getCommentPolicy();
        }

        // This writes the inherited passingScore field, so later readers see the value from the
        // last response commented on; a null response uses 1.00.
        passingScore = (resp == null) ? 1.00 : resp.getPassingScore();

        sb.append("<table><tr><td width=20></td>");
        try {
            sb.append("<td>").append(randomizeText(question, v)).append("</td>");
        } catch ( RandomizationException e ) {
            e.printStackTrace();
            return reportRandomizationError(MessageUtils.getMessage("AbstractFormulaQuestion.Question"), sb.toString(), e);
        }
        sb.append("<td width=20></td>");
        sb.append("<td>");
        // Correctness is judged against passingScore rather than against 1. For example, grade 0.5
        // with passingScore 0.5 is shown as correct.
        sb.append( (grade >= passingScore )
                   ? "<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>" + 
                     MessageUtils.getMessage("Button.Correct.Label") + "</font></b></div>"
                   : "<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>" + 
                     MessageUtils.getMessage("Button.Incorrect.Label")+"</font></b></div>" );
        sb.append("</td></tr></table>");
        sb.append(getRefdHintsAsHtml(resp));

        sb.append("<table>");
        sb.append("<tr valign=\"top\"><td align=right><b>").append(MessageUtils.getMessage("AbstractFormulaQuestion.YourAnswer"));
        sb.append("</b></td>");
        sb.append("<td>").append(getDisplayMathResponse(0, slr)).append("</td></tr>");
        // For a correct response the answer row is shown under ALWAYS or CORRECT_RESPONSE; any
        // other policy value falls through to the empty default and shows nothing.
        if (grade >= passingScore) {
            // comment on correct response
            // check the answer policy first
            switch (ansPolicy) {
            case ALWAYS:
            case CORRECT_RESPONSE:
                try {
                    sb.append("<tr><td align=right><b>").append(MessageUtils.getMessage("AbstractFormulaQuestion.CorrectAnswer"));
                    sb.append("</b></td><td>");
                    // The answer is randomized for this Version before it is rendered for display.
                    sb.append(getDisplayMathAnswer(randomizeText(answer,v), 0, slr));
                    sb.append( "</td></tr>" );
                }
                catch (Exception e) {
                    return reportRandomizationError(MessageUtils.getMessage("AbstractFormulaQuestion.Question"), sb.toString(), e);
                }
                break;               
            default:
            }
            // comment policy below
            switch (cmtPolicy) {
            case ALWAYS:
            case CORRECT_RESPONSE:
                // The inherited comment is shown only if one was authored, and it is randomized
                // like the question text.
                if ( comment != null ) {
                    try {
                        sb.append("<tr valign=\"top\"><td align=right><b>").append(MessageUtils.getMessage("AbstractFormulaQuestion.Comment"));
                        sb.append("</b></td><td>").append(randomizeText(comment, v));
                        sb.append("</td></tr>");
                    } catch ( RandomizationException e ) {
                        e.printStackTrace();
                        return reportRandomizationError(MessageUtils.getMessage("AbstractFormulaQuestion.Feedback"), sb.toString(), e);
                    }
                }
                break;
            default:
            }
        } else {  // INCORRECT RESPONSE
            // answer policy below
            switch (ansPolicy) {
            case ALWAYS:
            case INCORRECT_RESPONSE:
		/* set value of correct answer in sb */
                try {
                    sb.append("<tr><td align=right><b>").append(MessageUtils.getMessage("AbstractFormulaQuestion.CorrectAnswer"));
                    sb.append("</b></td><td>");
                    sb.append(getDisplayMathAnswer(randomizeText(answer,v), 0, slr));
                    sb.append( "</td></tr>" );
                }
                catch (Exception e) {
                    return reportRandomizationError(MessageUtils.getMessage("AbstractFormulaQuestion.Question"), sb.toString(), e);
                }
                break;
            default:
            }
            // comment policy below
            switch (cmtPolicy) {
            case ALWAYS:
            case INCORRECT_RESPONSE:
                if ( comment != null ) {
                    try {
                        sb.append("<tr valign=\"top\"><td align=right><b>").append(MessageUtils.getMessage("AbstractFormulaQuestion.Comment"));
                        sb.append("</b></td><td>").append(randomizeText(comment, v));
                        sb.append("</td></tr>");
                    } catch ( RandomizationException e ) {
                        e.printStackTrace();
                        return reportRandomizationError(MessageUtils.getMessage("AbstractFormulaQuestion.Feedback"), sb.toString(), e);
                    }
                }
                break;
            default:
            }

        }

        sb.append("</table>");
        return sb.toString();
    }

    public String getAnswerForFeedback( Response r, Version v )
    throws RandomizationException {
        // Returns the randomized answer text as authored, not a rendered math display.
        return randomizeText( answer, v );
    }

    public String getAnswerForFeedback( Response r, Version v, String questionId )
    throws RandomizationException {
        // The question id is ignored, so this matches the two-argument form.
        return getAnswerForFeedback( r, v );
    }

    public String getResponseForFeedback( Response r, Version v )
    throws RandomizationException {
        return getDisplayMathResponse(0, (StringListResponse) r);
    }

    public String getResponseForFeedback( Response r, Version v, String questionId, int attempt )
    throws RandomizationException {
        // The question id and attempt number are ignored.
        return getResponseForFeedback( r, v );
    }
    
    
    public String poseInStaticHtml(Version v) {
        try {
            return randomizeText(question, v);
        } catch ( Exception e ) {
            // The error report is given the raw question text, since randomization failed.
            return reportRandomizationError(MessageUtils.getMessage("AbstractFormulaQuestion.Question"), question, e);
        }
    }

    public void writeElementsTo(Ques ques) {
        super.writeElementsTo(ques);
        ques.text = trimEmptifyNull(question);
        // An Answer element is always written, even when the answer is null.
        ques.answer = new Answer( trimEmptifyNull(answer) );
    }

    void writeFieldsTo(Hashtable t) {
        super.writeFieldsTo(t);
        // String concatenation stores a null field as the text "null" rather than leaving the key
        // out.
        t.put("question", "" + question);
        t.put("answer", "" + answer);
    }

    public int getNumberOfAttempts(int attemptNumberFromPolicy) {
        // The number of attempts comes from the policy unchanged.
        return attemptNumberFromPolicy;
    }
    
    public String showCorrectAnswer(Response r, Version v) throws RandomizationException{
        // poseInlineHtmlForQE appends this after the field when showAnswer is set; it embeds the
        // same randomized text as getAnswerForFeedback.
        return "<span class=\"mghCorrectAnswer\">&nbsp;Correct answer:&nbsp;" + getAnswerForFeedback( r, v ) + "</span>";
    }
    
}
