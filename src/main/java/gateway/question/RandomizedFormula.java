package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import edu15.Properties;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import parser.DimensionedParser;
import parser.Parser;

public class RandomizedFormula extends MathDisplayQuestion
{
	private static final long serialVersionUID = 1L;

	// MathML--------------------------------------------------------------------
	/*
	 * Overridden such that MathML entry is only offered when it is enabled in
	 * general and this question is set to use the MathML editor.
	 */
	@Override
	boolean isMathMLEnabled(final HttpServletRequest request)
	{
		// MathML entry needs both the general setting and this question's own flag.
		if(super.isMathMLEnabled(request) && mathMLEntry)
		{
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------------

	/**
	 * Associated static data for the object.
	 */
	private String question;

	/**
	 * The randomized answer key.
	 */
	private String[] answer;

	/**
	 * Whether the question uses a MathML math tag editing control rather than a
	 * simpler text-based control. Setting <code>mathMLEntry</code> to
	 * <code>true</code> allows for the use of the math tag editing control.
	 */
	private boolean mathMLEntry = false;

	/**
	 * Will read the elements from a question that's in its detailed XMLised
	 * form.
	 */
	@Override
	public void readElementsFrom(final Ques ques) throws InitException
	{
		super.readElementsFrom(ques);

		question = trimNullifyEmpty(ques.text);
		if(ques.answer != null)
		{
			// Parts are separated by ';', and blank or whitespace-only pieces are dropped. For
			// example "x+1; ;2*y;" gives ["x+1", "2*y"]. copyInto keeps the push order, so the
			// parts stay in their written order.
			final StringTokenizer stz = new StringTokenizer(ques.answer.getRegularAnswer(), ";");
			final Stack<String> s = new Stack<String>();
			while(stz.hasMoreTokens())
			{
				final String t = stz.nextToken().trim();
				if(t.length() > 0)
				{
					s.push(t);
				}
			}
			answer = new String[s.size()];
			s.copyInto(answer);
		}

		// useMathEditor takes precedence over the older mathEntry. If both are absent, mathMLEntry
		// keeps its current value, which starts as false. Here the match is trimmed and
		// case-insensitive, unlike the exact "true" match in init.
		if(ques.useMathEditor != null)
		{
			mathMLEntry = "true".equalsIgnoreCase(ques.useMathEditor.trim());
		}
		else
		{
			/*
			 * Otherwise fall back on the older math-entry setting to decide
			 * mathMLEntry.
			 */
			if(ques.mathEntry != null)
			{
				mathMLEntry = "true".equalsIgnoreCase(ques.mathEntry.trim());
			}
		}
	}

	/**
	 * Produces a question from a set of fields and a value.
	 */
	@Override
	public void init(final String[] fields, final String value) throws InitException
	{
		// Only the first field name selects the setting. Anything not handled here goes to the
		// superclass.
		final String f = fields[0];

		// Special treatment for the question & answer.
		if(f.equals("question"))
		{
			question = value;
		}
		else if(f.equals("answer"))
		{
			final StringTokenizer stz = new StringTokenizer(value, ";");
			final Stack s = new Stack();
			while(stz.hasMoreTokens())
			{
				final String t = stz.nextToken().trim();
				if(t.length() > 0)
				{
					s.push(t);
				}
			}
			answer = new String[s.size()];
			s.copyInto(answer);
		}
		else if(f.equals("useMathEditor") || f.equals("math-entry"))
		{
			// Boolean identifying whether a MathML math tag should be used.
			mathMLEntry = "true".equals(value);
		}

		// Otherwise just use superclass's method.
		else
		{
			super.init(fields, value);
		}
	}

	/**
	 * Having had the fields interpreted somehow, tells us whether the question is
	 * ready to be saved, or sorted, etc etc.
	 */
	@Override
	protected boolean isComplete()
	{
		// The reset must come first so that messages from an earlier check do not carry over and
		// mark the question incomplete.
		resetIncompleteMsg();

		boolean complete = super.isComplete();
		if(question == null)
		{
			incompleteMsg.append(MessageUtils.getMessage("RandomizedFormula.QuestionFieldUnset")).append("\n");
		}
		if(answer == null)
		{
			incompleteMsg.append(MessageUtils.getMessage("RandomizedFormula.AnswerFieldUnset")).append("\n");
		}

		// Complete only when the superclass agrees and neither field added a message.
		complete &= (incompleteMsg.length() == 0);
		return setQuestionOK(complete);
	}

	/**
	 * Having refined the fields further according to variables bound to them,
	 * gives final "go" or "no go" solution as to whether the question is ready to
	 * be anchored in a test, posed to a student etc.
	 */
	protected boolean isComplete(final Version v)
	{
		// The binding of fields might not even be reasonable; initial attempts at
		// binding might reveal this.
		try
		{
			// At minimum, all the components must randomize without problem.
			randomizeNumeric(question, v);
			// incompleteMsg is not reset here, so messages left by isComplete() also make this
			// check fail. The first exception stops the checks for the remaining parts.
			for(int i = 0; i < answer.length; i++)
			{
				// The randomized question text is discarded above; the call only proves that
				// randomization succeeds.
				final String answerText = randomizeNumeric(answer[i], v);
				// Parsed only to check that the answer is well formed.
				new DimensionedParser(answerText, 4, null);
			}
		}
		catch(final Exception e)
		{
			incompleteMsg.append(e.getMessage());
		}

		// Set the good news or bad news according to things computed by
		// isComplete().
		final boolean complete = (incompleteMsg.length() == 0);
		return setAlgorithmOK(complete);
	}

	/**
	 * Poses the question to the browser. Any previously assigned answer is to be
	 * recalled. The version is also passed down in case special treatment of the
	 * question is needed, by consulting that stored information.
	 */
	public String poseInHtml(final String id, final Response prev, final Version v, final HttpServletRequest request)
	{
		final StringBuffer sb = new StringBuffer();

		/*
		 * The question text is posed first. This helps to identify to the student
		 * what he's answering. Also this is where things are dropped right away if
		 * the randomization here cannot work.
		 */
		try
		{
			sb.append(randomizeText(question, v));
		}
		catch(final RandomizationException e)
		{
			return reportRandomizationError(MessageUtils.getMessage("RandomizedFormula.QuestionError"), question, e);
		}
		sb.append("\n<br>\n\n");

		// Any count other than one, including zero, takes the labelled multi-part layout.
		if(answer.length != 1)
		{
			// For every response from the student, we need to ask a question, as
			// well
			// as provide the text box for him to enter the answer.
			for(int i = 0; i < answer.length; i++)
			{
				// The preview link refers to the entry field for this part by this name, so the
				// pattern must stay in step with index i.
				final String name = "ans." + id + "." + i;
				// Parts are labelled by letter from index; for example i = 2 gives "(c)".
				final String label = "(" + ((char) ('a' + i)) + ")";

				sb.append("<table>\n");
				sb.append("<tr valign=\"middle\">\n");

				// The answer box.
				sb.append("<td><b>").append(label).append("</b></td>\n");
				sb.append("<td>");
				insertEntryField(sb, id, i, answer.length, (StringListResponse) prev, 0,
						request, false);

				sb.append("</td>\n");
				sb.append("</tr>\n");
				sb.append("</table>\n\n");

				sb.append("<BR>\n");
				if(!useMathML(request))
				{
					sb.append(getResponseTypeTag(id));
					// preview link via javascript
					final boolean fromQE = ((request != null) && (request.getSession().getAttribute("wsQuestionEngine") != null));
					sb.append("<A HREF=\"javascript: previewFormula('" + name + "', 'formula'"
							+ (fromQE ? ", '', '', 'true'" : "") + ");\">");

					sb.append(MessageUtils.getMessage("RandomizedFormula.Preview")).append("</A>\n");
				}

				// Each question is separated by a paragraph.
				sb.append("<p>");
			}

			// Now the help link for mathematics.
			sb.append("\n<BR>\n<BR>\n");
			sb.append(entryBoxText());
			sb.append("<BR>\n");
			sb.append("<A HREF=\"").append(getMathHelpURL(request)).append("\">");
			sb.append(MessageUtils.getMessage("RandomizedFormula.Help")).append("</A>\n");
			// In the multi-part layout the mode switch also requires Properties.USE_MATHML, and
			// the help link is shown even under lockdown.
			if(isMathMLEnabled(request) && Properties.USE_MATHML)
			{
				sb.append(" | ");
				sb.append("<A class='changeMathMode' href='#'>");
				sb.append(MessageUtils.getMessage("RandomizedFormula.ChangeMathEntryMode")).append("</A>\n");
			}
		}
		else
		{
			// A single part: just the one text box for the answer.
			final String name = "ans." + id + ".0";
			insertEntryField(sb, id, 0, 1, (StringListResponse) prev, 0, request, false);
			sb.append("\n<BR>\n<BR>\n");
			sb.append(entryBoxText());
			sb.append("<BR>\n");

			// In the single-part layout the help link is left out when lockdown is required.
			if(!getLockdownRequired(request))
			{
				sb.append("<A HREF=\"").append(getMathHelpURL(request)).append("\">");
				sb.append(MessageUtils.getMessage("RandomizedFormula.Help")).append("</A>\n");
			}
			if(isMathMLEnabled(request))
			{
				sb.append(" | ");
				sb.append("<A class='changeMathMode' href='#'>");
				sb.append(getSwitchEntryModeMessage(request)).append("</A>\n");
			}

			if(!useMathML(request))
			{
				sb.append(" | ");
				sb.append(getResponseTypeTag(id));
				// preview link via javascript
				final boolean fromQE = ((request != null) && (request.getSession().getAttribute("wsQuestionEngine") != null));
				sb.append("<A HREF=\"javascript: previewFormula('" + name + "', 'formula'"
						+ (fromQE ? ", '', '', 'true'" : "") + ");\">");

				sb.append(MessageUtils.getMessage("RandomizedFormula.Preview")).append("</A>\n");
			}
		}
		return sb.toString();

	}

	/**
	 * Shorthand for the message to appear above the entry box.
	 */
	private String entryBoxText()
	{
		return MessageUtils.getMessage("RandomizedFormula.QuestionAcceptsFormulasAndUnits");
	}

	/**
	 * Survey the entirety of a single response, and return details of why the
	 * entire response is incapable of any further processing until such errors
	 * are addressed.
	 */
	public String getFormatErrors(final Response r, final Version v)
	{
		final StringListResponse slr = (StringListResponse) r;
		// The response must hold exactly one entry per part before any part is parsed.
		if(slr.getSize() < answer.length)
		{
			return MessageUtils.getMessage("RandomizedFormula.NotAllPartsAnswered");
		}
		if(slr.getSize() > answer.length)
		{
			return MessageUtils.getMessage("RandomizedFormula.TooManyPartsAnswered");
		}

		/*
		 * At any component, the user's supplied string that can't be "read" as an
		 * equation will spawn an error that potentially indicates something bad.
		 */
		for(int i = 0; i < slr.getSize(); i++)
		{
			try
			{
				new DimensionedParser(getMathResponse(i, slr), 4, null);
			}
			catch(final Exception e)
			{
				// Only the first part that fails to parse is reported.
				return "<tt>" + e.getMessage() + "</tt>";
			}
		}

		// No errors.
		return null;
	}

	/**
	 * Part of the answering of a question or writing of a test involves
	 * assignment a score, from which the user may get some feedback. This is the
	 * method tasked with assigning that score.
	 */
	public double grade(final Response r, final Version v)
	{
		// If there's no cached response, it cannot possibly be graded.
		if(r == null)
		{
			return 0.0;
		}

		int g = 0;
		final StringListResponse slr = (StringListResponse) r;
		for(int i = 0; i < answer.length; i++)
		{
			// The i-th component has its answer key processed.
			String answerText;
			try
			{
				answerText = randomizeNumeric(answer[i], v);
			}
			catch(final RandomizationException e)
			{
				// A randomization failure in any part scores the whole question 0, even for parts
				// already counted as correct.
				return 0.0;
			}

			try
			{
				final String responseText = getMathResponse(i, slr);

				// The randomized answer acts as the correct thing we seek in the
				// student.
				final Parser parsedAnswer = new DimensionedParser(answerText, 4, null);
				final Parser parsedResponse = new DimensionedParser(responseText, null);
				if(parsedAnswer.equals(parsedResponse))
				{
					g++;
				}
			}
			catch(final Exception e)
			{
			}
		}

		/*
		 * The actual score is the fraction of parts that they got correct.
		 */
		return ((double) g) / answer.length;
	}

	/**
	 * Used when producing the results of a single question in line with the
	 * student's response. Notice that "resp" may be null: this could just mean
	 * that the student didn't answer the question at all.
	 */
	public String commentOnResponseInHtml(final Response resp, final double grade, final Version v,
			Assignment.FeedbackPolicy fbPolicy)
	{
		final StringBuffer sb = new StringBuffer();
		final StringListResponse slr = (StringListResponse) resp;
		fbPolicy = (fbPolicy == null) ? new Assignment.FeedbackPolicy() : fbPolicy;
		// This sets the instance field that the feedback policy checks below. With no response,
		// 1.0 is used.
		this.passingScore = (resp == null) ? 1.0 : resp.getPassingScore();

		sb.append("<TABLE BORDER=\"0\" WIDTH=\"80%\">\n");

		// Fetch the result and transform it. Show our random answer when
		// producing a solution that may be useful to the student.
		try
		{
			sb.append("<TR VALIGN=\"TOP\"><TD COLSPAN=\"3\">").append(randomizeText(question, v)).append("</TD></TR>\n");
		}
		catch(final RandomizationException e)
		{
			e.printStackTrace();
			// The error report receives only the table opening built so far.
			return reportRandomizationError(MessageUtils.getMessage("RandomizedFormula.CommentError"), sb.toString(), e);
		}

		for(int i = 0; i < answer.length; i++)
		{
			// Compare the correct parsed kernels with each student's response.
			boolean isCorrect = false;
			String answerText;
			try
			{
				answerText = randomizeNumeric(answer[i], v);
			}
			catch(final RandomizationException e)
			{
				return reportRandomizationError(MessageUtils.getMessage("RandomizedFormula.CommentError"), sb.toString(), e);
			}

			try
			{
				final String studentGradeResponse = getMathResponse(i, slr);

				// The randomized answer acts as the correct thing we seek in the
				// student.
				final Parser parsedResponse = new DimensionedParser(studentGradeResponse, null);
				final Parser parsedAnswer = new DimensionedParser(answerText, 4, null);

				if(parsedAnswer.equals(parsedResponse) == true)
				{
					isCorrect = true;
				}
				else
				{
					isCorrect = false;
				}
			}
			catch(final Exception e)
			{
			}

			// Everything else is part of the same presentation that doesn't
			// diverge in terms of randomized parts.
			sb.append("<TR VALIGN=\"TOP\">");
			// The letter column is filled only when there are several parts. A single part gets an
			// empty cell, which keeps the three-column layout.
			if(answer.length > 1)
			{
				sb.append("<TD ALIGN=\"RIGHT\"><B>").append("(").append(((char) ('a' + i))).append(")</B></TD>");
			}
			else
			{
				sb.append("<TD></TD>");

			}
			sb.append("<TD ALIGN=\"right\" NOWRAP><B>").append(MessageUtils.getMessage("RandomizedFormula.YourAnswer"))
					.append("</B></TD><TD WIDTH=\"100%\">");
			sb.append(getDisplayMathResponse(i, slr));
			sb.append("</TD>");

			// Label it right.

			sb.append("<TD>");
			if(isCorrect)
			{
				sb.append(
						"<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>")
						.append(MessageUtils.getMessage("Button.Correct.Label")).append("</font></b></div>");
			}
			else
			{
				sb.append(
						"<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>")
						.append(MessageUtils.getMessage("Button.Incorrect.Label")).append("</font></b></div>");
			}
			sb.append("</TD></TR>\n");

			// The displayed string, of course, is the randomized version.
			if(fbPolicy.showAnswerForGrade(grade, this.passingScore))
			{
				sb.append("<TR VALIGN=\"TOP\"><TD></TD><TD ALIGN=\"right\" NOWRAP><B>")
						.append(MessageUtils.getMessage("RandomizedFormula.CorrectAnswer")).append("</B></TD><TD>");
				sb.append(getDisplayMathAnswer(answerText, i, slr));
				sb.append("</TD></TR>\n");
			}

			/*
			 * Comments can be randomized too.
			 */
			if((this.comment != null) && (fbPolicy.showCommentForGrade(grade, this.passingScore)))
			{
				sb.append("<TR VALIGN=\"TOP\"><TD ALIGN=\"RIGHT\"><B>")
						.append(MessageUtils.getMessage("RandomizedFormula.Comment")).append("</B></TD><TD COLSPAN=\"2\">");
				try
				{
					sb.append(randomizeText(this.comment, v));
				}
				catch(final RandomizationException e)
				{
					e.printStackTrace();
					return reportRandomizationError(MessageUtils.getMessage("RandomizedFormula.CommentError"), sb.toString(),
							e);
				}
				sb.append("</TD></TR>\n");
			}
		}

		sb.append("</TABLE>\n");

		// Hints, as always, are appended beneath the core results, where hints
		// have been referenced somehow.
		sb.append(getRefdHintsAsHtml(resp));
		return sb.toString();
	}

	/**
	 * Poses the question to the browser in a static manner. The version is also
	 * passed down in case special treatment of the question is needed, by
	 * consulting that stored information.
	 */
	public String poseInStaticHtml(final Version v)
	{
		try
		{
			return randomizeText(question, v);
		}
		catch(final RandomizationException e)
		{
			return reportRandomizationError(MessageUtils.getMessage("RandomizedFormula.QuestionError"), question, e);
		}
	}

	/**
	 * Writes the associated data into some question element, so that it may be
	 * saved. The counterpart to readElementsFrom.
	 */
	@Override
	public void writeElementsTo(final Ques ques)
	{
		super.writeElementsTo(ques);

		ques.text = trimEmptifyNull(question);

		final StringBuffer sb = new StringBuffer();
		// Each part is followed by ';', so "a;b" is written as "a;b;". The trailing empty piece is
		// discarded on reading, so the same parts come back.
		for(int i = 0; i < answer.length; i++)
		{
			sb.append(answer[i]);
			sb.append(";");
		}

		ques.answer = new Answer(sb.toString());

		// Toggle the use of the MathML math editing control.
		ques.useMathEditor = mathMLEntry ? "true" : "false";
	}

	/**
	 * Write the data associated with this question to a table somehow. The <tt>
	 * t</tt> hashtable should be initially empty, and the question is to write
	 * its data directly into this Hashtable. It is presumed that <tt>t</tt> will
	 * be useful in that whoever called this class will not be familiar with the
	 * kind of question this is, and will therefore expect it to fill up the
	 * hashtable with the values of all of his private variables. The counterpart
	 * to init();
	 */
	@Override
	public void writeFieldsTo(final Hashtable t)
	{
		super.writeFieldsTo(t);

		// When question is unset this stores the text "null", and init would read that back as a
		// real question.
		t.put("question", "" + question);

		final StringBuffer sb = new StringBuffer();
		for(int i = 0; i < answer.length; i++)
		{
			sb.append(answer[i]);
			sb.append(";");
		}
		t.put("answer", sb.toString());

		// Toggle the use of the MathML math editing control.
		t.put("useMathEditor", mathMLEntry ? "true" : "false");
	}

	/**
	 * Returns the answer key, one entry per part.
	 */
	public String[] getAnswer()
	{
		// This returns the internal array itself, so changes made by a caller alter the answer
		// key.
		return answer;
	}

	/**
	 * The number of parts is the size of an answer.
	 */
	public int getSize()
	{
		// Each entry of the answer key is one part.
		return getAnswer().length;
	}

}
