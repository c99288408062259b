package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.response.Response;
import gateway.response.StringResponse;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Equivalent to a fill-in-the-blank problem, except that the question does
 * not have to be phrased with a blank.
 */

class ShortPhrase extends Question
{

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

    protected String getResponseType()
    {
        return StringResponse.getType();
    }

	/** Unparsed question text. */
    private String question;

	/** Unparsed answer text. */
    private String answer;


    /**
     * Export this question's properties into the given XML question
     * representation.
     * @param ques the representation to populate
     */
    public void writeElementsTo(Ques ques) {
        super.writeElementsTo(ques);
		ques.text = trimEmptifyNull(question);
		ques.answer = new Answer(answer);
    }

    /**
     * Write this object's fields into the given
     * hashtable.
     * @param   table	table to populate
     */
	void writeFieldsTo(Hashtable table) {
		// Hashtable rejects null values, so this throws if question or answer was never set.
		table.put("question", question);
		table.put("answer", answer);
		super.writeFieldsTo(table);
	}


    /**
     * Initialize this question's properties from an XML question
     * representation.
     * @param ques the representation specifying the essential values
     * @throws InitException if some essential values are missing.
     */
    public void readElementsFrom(Ques ques) throws InitException {
        super.readElementsFrom(ques);
		question = trimNullifyEmpty(ques.text);
		// Without an answer element, any answer set earlier is kept.
		if (ques.answer != null) {
			answer = trimNullifyEmpty(ques.answer.getRegularAnswer());
		}
    }

	/**
	 * Initialize this question from the quesion properties file.
	 * @param fields the property name, with constructs like subscripts removed
	 * @param value the value of the property
	 */
	public void init(String[] fields, String value) throws InitException
	{
		// Only the first field picks the property; other names go to the superclass.
		String tag = fields[0];
		if (tag.equals("question")) {
			question = value;
		} else if (tag.equals("answer")) {
			answer = value;
		} else {
            super.init(fields, value);
        }
	}

	/**
	 * Determine if the user has specified all the essential fields in this question.
	 * @return true if every field is specified; false if any field is missing
	 */
	protected boolean isComplete()
	{
		// Cleared first so messages from an earlier check don't pile up.
		resetIncompleteMsg();
		if (question == null) {
			incompleteMsg.append(MessageUtils.getMessage("ShortPhrase.QuestionHasNotBeenSet")).append("<BR>");
		}
		if (answer == null) {
			incompleteMsg.append(MessageUtils.getMessage("ShortPhrase.AnswerHasNotBeenSet")).append("<BR>");
		}
		// The superclass appends its own messages, so completeness means nothing at all was
		// appended.
		super.isComplete();
		boolean complete = incompleteMsg.length() == 0;
		return setQuestionOK(complete);
	}

    /**
    * Get the value of the first item in
    * the response list, or "" if it doesn't exist.
    */
    String getValue(Response r)
    {
    	if (r != null) {
    		// Only the first value counts, and it must be a String or the cast throws.
    		return (String)r.getValue(0);
		} else {
			// A missing response counts as empty text, so a null response can still be graded and
			// shown.
			return "";
		}
    }

	/**
	 * Produce an HTML rendition of the question for presentation to the user.
	 * @param responseBase a unique identifier to attach to the variable
	 * representing the response
	 * @param previousResponse the previous response to the question, or null
	 * @param v the value set with which to customize the answer
	 * @param request the source of the session instance and persistence mechanism
	 * provided by the servlet container
	 * @return HTML rendition of the question
	 */
	public String poseInHtml(String responseBase, Response previousResponse, Version v, HttpServletRequest request)
	{
		 try {
			String prevResponse = getValue(previousResponse);
			int length = prevResponse.length();
			String response = getResponseTypeTag(responseBase)
				+ randomizeText(question, v) + "<p>"
				+ "<input type=textfield\n"
				+ "               size=" + (length>=40 ? length+10 : 40) + "\n"
				+ "               name=\"ans." + responseBase + ".value\"\n"
				+ "               value=\"" + escapeHtml(prevResponse) + "\">";
			return response;
		} catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("ShortPhrase.QuestionError"), "", e);
		}
	}

	/**
	 * Produce a paper rendition of the question.
	 * @param v the value set with which to customize the answer
	 * @return HTML rendition of the question
	 */
	public String poseInStaticHtml(Version v)
	{
		 String result = "";
		 try {
			result = randomizeText(question, v);
		} catch (RandomizationException e) {
			// The error report carries the raw question text, unlike the empty text passed in
			// poseInHtml.
			result = reportRandomizationError(MessageUtils.getMessage("ShortPhrase.QuestionError"), question, e);
		}
		return result;
	}


    /**
     * Evaluate the student's response to this question, assigning a numeric grade.
     * @param r student's response to the question
     * @param v the value set with which to customize the answer
     * @return number to consider how much credit should be awarded
     */
	public double grade(Response r, Version v)
	{
		try {
			// Both sides go through the same hash, so only exact equality of the hashed forms
			// earns credit: 1 or 0, with no partial credit.
			String hashedAnswer = hash(randomizeText(answer, v));
			return hash(getValue(r)).equals(hashedAnswer) ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

    /**
     * Return an HTML representation of the response, including a comment
     * about what was correct/incorrect about the student's response.
     * @param r student's response to the question
     * @param grade the numeric score previously awarded to this response
     * @param v the value set with which to customize the answer
     * @param fbPolicy when to show the answer and the comment, or null to always show them
     * @return HTML text representing the response, plus a comment on the
     * student's response.
     */
    public String commentOnResponseInHtml(Response r, double grade, Version v,
     		Assignment.FeedbackPolicy fbPolicy)
    {
		try {
			Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy;
			Assignment.FeedbackPolicy.FEEDBACK_TYPE cmtPolicy;
			if (fbPolicy == null) {
				ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
				cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
			} else {
				ansPolicy = fbPolicy.getAnswerPolicy();
				cmtPolicy = fbPolicy.getCommentPolicy();
			}
			String s = "";
			// A missing response makes the passing score 1.0, the same score a full match from
			// grade() gets.
			passingScore = r==null ? 1.0 : r.getPassingScore();
			s += "<table><tr><td width=20></td>";
			s += "<td>" + randomizeText(question, v) + "</td>";
			s += "<td width=20></td>";
			s += "<td>" + (grade >= passingScore ?
				"<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>" +
					MessageUtils.getMessage("Button.Correct.Label") + "</font></b></div>" :
				"<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>" +
					MessageUtils.getMessage("Button.Incorrect.Label") + "</font></b></div>")
				+ "</td>";
			s += "</tr></table>\n";
			s += getRefdHintsAsHtml(r);
			s += "<table>";
			s += "<tr><td valign=top><b>" + MessageUtils
					.getMessage("ShortPhrase.YourAnswer") + "</b></td>";
			// Only the student's text is escaped; the answer and comment come from randomizeText
			// unescaped.
			s += "<td>" + escapeHtml(getValue(r)) + "</td></tr>\n";
			if (grade >= passingScore) {
				// Policies not listed in a case add no row, since none of these switches has a
				// default.
				switch (ansPolicy) {
				case ALWAYS:
				case CORRECT_RESPONSE:
					s += "<tr><td><b>" + MessageUtils.getMessage(
						"ShortPhrase.CorrectAnswer") + "</b></td>";
					s += "<td>" + randomizeText(answer, v) + "</td></tr>\n";
			}
			switch (cmtPolicy) {
				case ALWAYS:
				case CORRECT_RESPONSE:
					if (comment != null) {
						s += "<tr><td><b>" + MessageUtils.getMessage(
							"ShortPhrase.Comment") + "</b></td>";
						s += "<td>" + randomizeText(comment, v) + "</td></tr>\n";
				}
			}
		} else {
			switch (ansPolicy) {
			case ALWAYS:
			case INCORRECT_RESPONSE:
				s += "<tr><td><b>" + MessageUtils
					.getMessage("ShortPhrase.CorrectAnswer") + "</b></td>";
				s += "<td>" + randomizeText(answer, v) + "</td></tr>\n";
			}
			switch (cmtPolicy) {
			case ALWAYS:
			case INCORRECT_RESPONSE:
				if (comment != null) {
					s += "<tr><td><b>" + MessageUtils
							.getMessage("ShortPhrase.Comment") + "</b></td>";
					s += "<td>" + randomizeText(comment, v) + "</td></tr>\n";
				}
			}
		}
		s += "</table>\n";
		return s;
		} catch (Exception e) {
			return reportRandomizationError(MessageUtils
				.getMessage("ShortPhrase.CommentError"), "", e);
		}
    }

	/**
	 * Hash the value into a less discriminating representation.
	 * <p>This method converts upper case to lower case; it converts all
	 * punctuation to spaces; it collapses contiguous spaces; and it strips
	 * off leading spaces.
	 */
	private static String hash(String s) {
		// Letters and digits are kept, with upper-case ASCII folded to lower case; every other
		// character, including non-ASCII letters, becomes one space. Starting at true drops
		// leading separators, but one trailing space is kept: "  Hello, World!" hashes to "hello
		// world ".
		StringBuffer sb = new StringBuffer(s.length());
		boolean lastCharWasWhitespace = true;
		for (int i=0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (  c >= 'a' && c <= 'z'
			   || c >= '0' && c <= '9' ) {
				sb.append(c);
				lastCharWasWhitespace = false;
			} else if (c >= 'A' && c <= 'Z') {
				sb.append((char)(c - 'A' + 'a'));
				lastCharWasWhitespace = false;
			} else if (!lastCharWasWhitespace) {
				sb.append(' ');
				lastCharWasWhitespace = true;
			}
		}
		return sb.toString();
	}

	/**
	 * Escape the HTML special characters of text typed by the student;
	 * null is returned unchanged.
	 */
	private static String escapeHtml(String s) {
		// Null passes through, so callers must handle a null result.
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i=0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Retrieve the answers of this question: a single-element array
	 * holding the answer text.
	 * @return the answer
	 */
    public String[] getAnswer()
    {
    	String ans[] = { answer };
		return ans;
    }


	/**
	 * Determine how many answers this question accepts.
	 * @return the number of answers, always 1
	 */
    public int getSize()
    {
		// Always 1, because getAnswer() wraps the single answer even when it is null.
		return getAnswer().length;
	}


}
