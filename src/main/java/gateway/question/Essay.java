/*
 * Presents a free-text question that is graded by hand. Directions and textarea size come in
 * through readElementsFrom or init and go back out through writeElementsTo and writeFieldsTo.
 * isComplete checks the directions before the superclass checks run, and for a blank question it
 * fills in a placeholder. The rendering methods build form fields named "ans.<id>.value";
 * poseInHtml and the editable branch of poseInlineHtmlForQE both wrap poseInlineHtml. grade always
 * returns 0, and feedback shows an instructor-grading message instead of a correct answer.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.utilities.web.UTF8Encoder;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.response.Response;
import gateway.response.StringResponse;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * A question where the student can type in a free form response.
 * The response is entered in an editor area and graded by hand.
 */
class Essay extends Question implements Cloneable, InlineQuestion,
		QuestionEngineInterface {

	private static final long serialVersionUID = 1L;
	/**
	 * The editor area's height and width come from these constants, not from rows and cols, which
	 * only size the plain textarea.
	 */
	private static final int DEFAULT_HEIGHT = 250;
	private static final int DEFAULT_WIDTH = 600;
	private static final int DEFAULT_ROWS = 20;
	private static final int DEFAULT_COLS = 60;

	/**
	 * rows and cols start at 20 and 60. setRows and setCols fall back to these defaults on
	 * unparsable text, but init parses directly and lets a NumberFormatException propagate.
	 */
	private int rows = DEFAULT_ROWS;
	private int cols = DEFAULT_COLS;
	/**
	 * Stays null until it is read. isComplete swaps a null value for a placeholder message on
	 * blank questions, so that randomizeText(question, v) in the renderers has text to work on.
	 */
	private String question;  // student directions

	public String getResponseType() {
		return StringResponse.getType();
	}

	@Override
	public void readElementsFrom(Ques ques) throws InitException{
		super.readElementsFrom(ques);
		// Set before any field is read, so every essay loaded from XML is flagged for hand
		// grading; init does the same on the key/value path.
		setHumanGradable(true); // essay response must be graded
		question = trimEmptifyNull( ques.text );
		if (ques.rows != null) {
			setRows(ques.rows.trim());
		}
		if (ques.cols != null) {
			setCols(ques.cols.trim());
		}
	}

	@Override
	public void init(String[] fields, String value) throws InitException {
        String tag = fields[0];
		setHumanGradable(true); // essay response must be graded

		// string fields
		if (tag.equals("question")) {
			// Whitespace-only directions become null, so isComplete treats them as unset. Other
			// text is kept untrimmed: "  " gives null, while " Write " stays " Write ".
			question = value.trim().length() > 0 ? value : null;
		}

		// number fields
		else if (tag.equals("rows")) {
			// Integer.parseInt throws on input such as "abc", where setRows would instead fall
			// back to DEFAULT_ROWS.
			rows = Integer.parseInt(value);
		}else if (tag.equals("cols")) {
			cols = Integer.parseInt(value);
		}else{
			super.init(fields,value);
		}
	}

	@Override
	public void writeElementsTo( Ques ques ) {
		super.writeElementsTo( ques );
		ques.text = trimEmptifyNull( question );
		ques.rows = String.valueOf( rows );
		ques.cols = String.valueOf( cols );
	}

	@Override
	void writeFieldsTo(Hashtable t) {
		super.writeFieldsTo(t);

		// Hashtable.put throws a NullPointerException on a null value, so question must already be
		// non-null when this runs.
		t.put("question",question);
		t.put("rows", String.valueOf(rows));
		t.put("cols", String.valueOf(cols));
	}

	@Override
	protected boolean isComplete() {
		// Because this starts false, the early return for unset directions on a non-blank question
		// reports failure without running the superclass checks.
		boolean complete = false;
		if (question == null) {
		    if ( !isBlank() ){
		        incompleteMsg
		            .append(MessageUtils.getMessage("Essay.QuestionFieldUnset"))
		            .append("<BR>");
		        return setQuestionOK(complete);
		    }
		    // missing text is OK for blank question,
		    // but this field must not be null or student view breaks.
		    question = MessageUtils.getMessage("Essay.Unset");
		}
		// Superclass validation runs only after the directions have passed, or a placeholder has
		// replaced them.
		complete = super.isComplete();

		return setQuestionOK(complete);
	}

	@Override
  public String poseInStaticHtml(Version v) {
	    try {
	      return randomizeText(question, v);
	    } catch (Exception e) {
	      return reportRandomizationError(MessageUtils
	          .getMessage("Essay.Question"), question, e);
	    }
	  }

	@Override
	public final String poseStaticInlineHtml (Version v) throws RandomizationException   {
	  // Static inline rendering shows a fixed blank line rather than any student text.
	  return "__________";
 }

	String getValue(Response r) {
		// Takes the first response value as a String. A null response gives "", so callers can
		// trim or escape the result without a null check.
		return r != null? (String) r.getValue(0) : "";
	}

	/** Escapes the HTML special characters of the student's text; null stays null. */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		// The ampersand is replaced first so that entities made by the later replacements are not
		// escaped twice; "<" becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String hideInlineHtml(String id, Response prev,
			Version v, HttpServletRequest request)
    throws RandomizationException {
        StringBuffer sb = new StringBuffer(getResponseTypeTag(id));
        sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".length\" ");
        // The length is always 1, since an essay holds a single value.
        sb.append("value=\"").append(1).append("\">");
        sb.append("<input type=\"hidden\" ");
        sb.append(" name=\"ans.").append(id).append(".value\"");
        sb.append("value=\"").append(escapeHtml(getValue(prev))).append("\">\n");
        return sb.toString();

	}

	/* (non-Javadoc)
	 * @see gateway.question.InlineQuestion#poseInlineHtml(java.lang.String, gateway.response.Response, gateway.question.Version, javax.servlet.http.HttpServletRequest)
	 */
	public String poseInlineHtml(String id, Response prev,
			Version v, HttpServletRequest request, boolean disable) {
		StringBuffer sb = new StringBuffer(getResponseTypeTag(id));
		String value = getValue(prev);

		sb.append(String.format("<div class='editorArea' data-height='%d' data-width='%d' data-toolbar='Student'>", DEFAULT_HEIGHT, DEFAULT_WIDTH));
		sb.append("<input type=\"hidden\"");
		sb.append(" id=\"ans.").append(id).append(".value\"");
		sb.append(" name=\"ans.").append(id).append(".value\"");
		sb.append(" value=\"");
		// The hidden input is encoded with UTF8Encoder.escape, while the textarea body below is
		// escaped with escapeHtml.
		sb.append(UTF8Encoder.escape(value,false));
		sb.append("\"");
		sb.append(">\n\n");
		sb.append("<textarea");
		// readonly is used rather than disabled because readonly fields are still submitted with
		// the form.
		if(disable)
		    sb.append(" readonly=\"readonly\" " );
		sb.append(" id=\"ans.").append(id).append(".textarea\"");
		sb.append(" name=\"ans.").append(id).append(".textarea\"");
		sb.append(" cols=\"").append(cols).append("\"");
		sb.append(" rows=\"").append(rows).append("\" wrap=physical>");
		sb.append(escapeHtml(value));
		sb.append("</textarea>");
		sb.append("</div>");
		return sb.toString();
	}


	public String poseInlineHtmlForQE(String id,
			Response prev, Version v, HttpServletRequest request,
			boolean disable, boolean correct, boolean showIndicators,
			boolean showAnswer, boolean renderQuestionText
	)
			throws RandomizationException {
         StringBuffer qu = renderQuestionText(v,renderQuestionText);
         StringBuffer sb = new StringBuffer();
		 // An editable part that is not yet correct gets the full editor; any other case falls
		 // through to the read-only view.
		 if (!correct && !disable){
		     return qu.append(poseInlineHtml(id, prev, v, request,disable)).toString();
		 }

         // if question is correct or disabled show the response in a div; when not
		 // disabled also keep it in a hidden textarea so it is still submitted.
		 // Disabled input elements are not submitted, so they can't carry the data.
         sb.append(getResponseTypeTag(id));
         sb.append("<div>").append(getValue(prev)).append("</div>");
         if(!disable){
	         sb.append("<textarea class=\"hidden\" ");
	         sb.append(" id=\"ans.").append(id).append(".value\"");
	         sb.append(" name=\"ans.").append(id).append(".value\" >");
	         sb.append(escapeHtml(getValue(prev)));
	         sb.append("</textarea>");
         }

		return qu.append(sb.toString()).toString();
	}

  private StringBuffer renderQuestionText(Version v,boolean renderQuestionText) throws RandomizationException {
    StringBuffer qu = new StringBuffer();
    // When renderQuestionText is false the buffer stays empty, so only the answer markup is
    // returned.
    if (renderQuestionText ) {
         qu.append(randomizeText(question, v));
         qu.append("<br>\n");   // put question above answer
    }
    return qu;
  }

  public String poseInHtml(String id, Response prev,
			Version v, HttpServletRequest request) {
	  // The four-argument form always renders an editable editor.
	  return poseInHtml(id, prev, v, request, false);
  }

	public String poseInHtml(String id, Response prev,
			Version v, HttpServletRequest request, boolean disable) {
		StringBuffer sb = new StringBuffer(getResponseTypeTag(id));
		try {
			sb.append(randomizeText(question, v));
			sb.append("<p>");
			sb.append(poseInlineHtml(id, prev, v, request, disable));
			sb.append("<br>");
			sb.append("<font size=-1><i>")
				.append(MessageUtils.getMessage("Essay.GradingWarning"))
				.append("</i></font>");
		} catch (Exception e) {
			// On any exception the partly built buffer is dropped and the error report replaces
			// the whole output.
			return reportRandomizationError(MessageUtils.getMessage("Essay.Question"), question, e);
		}
		return sb.toString();
	}

	public String getFormatErrors(Response r, Version v) {
		return null;
	}

	public double grade(Response r, Version v) {
		// Automatic grading always yields 0; the score has to come from hand grading, which
		// setHumanGradable(true) asks for.
		return 0;
	}

	public String getAnswerForFeedback(Response r, Version v)
		throws RandomizationException  {
		return "(<i>"
				+ MessageUtils.getMessage("Essay.InstructorGradingWarning")
				+ "</i>)";
	}

	public String getAnswerForFeedback(Response r, Version v,
			String questionId)
		throws RandomizationException  {
		return getAnswerForFeedback(r, v);
	}

	public String getResponseForFeedback(Response r, Version v)
	throws RandomizationException {
		return getValue(r);
	}

	public String commentOnResponseInHtml(Response r, double grade,
			Version v, Assignment.FeedbackPolicy fbPolicy) {
		StringBuffer sb = new StringBuffer();
		Assignment.FeedbackPolicy.FEEDBACK_TYPE cmtPolicy;
		// A null policy is treated as ALWAYS, so the comment is shown whenever isComment() is
		// true.
		if (fbPolicy == null) {
		    cmtPolicy =  Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
		} else {
		    cmtPolicy = fbPolicy.getCommentPolicy();
		}
        try {
            String response = getValue(r);
            sb.append(randomizeText(question, v));
            sb.append(getRefdHintsAsHtml(r));
            sb.append("<p><table class='essayresponse'><tr><td>");
            // A response that is only whitespace counts as blank and shows the LeftBlank message
            // instead.
            if (response.trim().length() > 0) {
                sb.append(response);
            } else {
                sb.append("<br><i>" + MessageUtils.getMessage("Essay.LeftBlank")
                        + "</i><br><br>");
            }
            sb.append("</td></tr></table><br>");
            sb.append("<i>")
              .append(MessageUtils.getMessage("Essay.ReviewGradingWarning"))
              .append("</i>");
  			if (isComment() && (cmtPolicy ==  Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS )) {
  				sb.append("<br><br><b>").append(MessageUtils.getMessage("Essay.Comment")).append("</b>\n");
  				sb.append(randomizeText(comment, v));
  			}
            return sb.toString();
        } catch (Exception e) {
            // The partly built feedback is passed along as context for the error report.
            return reportRandomizationError(
                    MessageUtils.getMessage("Essay.CommentField"),
                    sb.toString(),
                    e
            );
		}
	}

	public String[] getAnswer() {
		// An empty answer array makes getSize return 0.
		return new String[]{ };
	}

	public int getSize() {
		return getAnswer().length;
	}

	public void setRows(String value) {
		try{
			rows = Integer.parseInt(value);
		} catch(NumberFormatException  e) {
			// Unparsable text such as "abc" falls back to 20 rows.
			rows = DEFAULT_ROWS ;
		}
	}

	public void setCols(String value) {
		try {
			cols = Integer.parseInt(value);
		} catch(NumberFormatException  e) {
			cols = DEFAULT_COLS ;
		}
	}

	public int getNumberOfAttempts(int attemptNumberFromPolicy) {
		// The attempt count from the policy is passed through unchanged.
		return attemptNumberFromPolicy;
	}

	public String showCorrectAnswer(Response r, Version v) throws RandomizationException {
		return "";
	}


    @Override
    public String getResponseForFeedback(Response r, Version v, String questionId,
            int attempt) throws RandomizationException {
        return getResponseForFeedback(r,v);
    }

}
