/*
 * Holds a question whose answers form a list of items, each with answer text, a credit value and
 * an optional comment, graded by a pluggable grader and shown through a pluggable display. Setup
 * arrives either from parsed XML in readElementsFrom or as dot-path/value pairs in init; both
 * stage items in tmp and park display and grader sub-settings in displayInits and graderInits.
 * isComplete then applies those parked settings, copies tmp into list and hands list to the
 * display. list is assigned only there, so grading, posing, feedback and the two write methods
 * rely on a prior isComplete call. Grading picks the highest-credit item whose randomized answer
 * the grader matches.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.list.Display;
import gateway.question.list.Grader;
import gateway.question.list.ListItem;
import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.choice.ChoiceComment;
import gateway.question.xml.question.list.ListAnswer;
import gateway.question.xml.question.list.ListCredit;
import gateway.response.Response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * A "ListBasedPartialCreditQuestion" poses a question that may have several possible acceptable
 * answers (simply find one that matches). Also implements the InlineQuestion interface, which
 * means it can be posed inline within a text passage.
 */

public class ListBasedPartialCreditQuestion extends Question implements InlineQuestion, QuestionEngineInterface {

	private static final long serialVersionUID = 1L;
	private String question;
	/**
	 * Built from tmp in isComplete and null until then; slot order follows the 1-based item
	 * numbers used by init and writeFieldsTo.
	 */
	private ListItem[] list;
	private Grader grader;
	private Display display;

	/**
	 * Staging area for items: slot i holds item number i+1, and slots can stay null when init
	 * fills numbers out of order.
	 */
	private Vector<ListItem> tmp = new Vector<ListItem>();
	/**
	 * Array keys hash and compare by identity, so two equal paths are separate keys; putInit
	 * removes content-equal keys before inserting to keep one value per path.
	 */
	private HashMap<String[], String> displayInits = new HashMap<String[], String>();
	private HashMap<String[], String> graderInits = new HashMap<String[], String>();

	@Override
	public String getResponseType() {
		return this.display.getResponseType();
	}

	/**
	 * Given a parsed Question from an XML Document, read its contents
	 */
	@Override
	public void readElementsFrom(Ques ques) throws InitException {
		super.readElementsFrom(ques);
		this.question = trimEmptifyNull(ques.text);

		// Answers are required, credits must match them in count, and comments are optional but
		// must also match when present; for example, 3 answers with 2 credits fails.
		if (ques.answers == null)
			throw new InitException("Missing answer(s) in List question");
		if (ques.credits == null || ques.credits.size() != ques.answers.size())
			throw new InitException("Mismatched credits in List question");
		if (ques.comments != null)
			if (ques.comments.size() != ques.answers.size())
				throw new InitException("Mismatched comments in List question");

		int n = ques.answers.size();
		// Replaces the staging vector, dropping any items staged earlier through init.
		this.tmp = new Vector<ListItem>();
		this.tmp.setSize(n);
		for (int i = 0; i < n; i++) {
			ListItem li = new ListItem();
			li.answer = trimNullifyEmpty(ques.answers.get(i).getText());
			String cred = trimNullifyEmpty(ques.credits.get(i).getText());
			// A blank credit leaves the item's credit at the ListItem default.
			if (cred != null) {
				try {
					li.credit = Double.parseDouble(cred);
				}
				catch (NumberFormatException e) {
					// Wraps the parse failure so callers only deal with InitException.
					throw new InitException(e.getMessage());
				}
			}
			if (ques.comments != null)
				li.comment = trimNullifyEmpty(ques.comments.get(i).getText());
			this.tmp.setElementAt(li, i);
		}
		if (ques.grader != null)
			try {
				this.grader = Grader.getGrader(trimNullifyEmpty(ques.grader.getTextMatch()));
			}
			catch (Exception e) {
				throw new InitException(e.getMessage());
			}
		if (ques.display != null) {
			try {
				this.display = Display.getDisplay(trimNullifyEmpty(ques.display.getText()));
			}
			catch (Exception e) {
				throw new InitException(e.getMessage());
			}
			// The permute setting is parked under the path display.permute and only reaches the
			// display when isComplete runs display.init.
			String perm = trimNullifyEmpty(ques.display.getPermute());
			if (perm != null) {
				String[] fields = { "display", "permute" };
				this.displayInits.put(fields, perm);
			}
		}
	}

	@Override
	public void init(String[] fields, String value) throws InitException {
		// fields is the split path, so "credit.3" arrives as {"credit","3"} and, with value "0.5",
		// sets item 3 (tmp slot 2) to 0.5 credit.
		String tag = fields[0];
		if (tag.equals("question"))
			this.question = value;
		else if (tag.equals("answer")) {
			ListItem li = getFromTmp(Integer.parseInt(fields[1]));
			li.answer = value;
		}
		else if (tag.equals("credit")) {
			ListItem li = getFromTmp(Integer.parseInt(fields[1]));
			li.credit = Double.parseDouble(value);
		}
		else if (tag.equals("comment") && fields.length == 2) {
			ListItem li = getFromTmp(Integer.parseInt(fields[1]));
			li.comment = value;
		}
		else if (tag.equals("grader")) {
			// A bare "grader" selects the grader; deeper paths are parked until isComplete, when a
			// grader exists to receive them.
			if (fields.length == 1)
				this.grader = Grader.getGrader(value);
			else
				putInit(this.graderInits, fields, value);
		}
		else if (tag.equals("display")) {
			if (fields.length == 1)
				this.display = Display.getDisplay(value);
			else
				putInit(this.displayInits, fields, value);
		}
		else
			super.init(fields, value);
	}

	/**
	 * Stores a sub-field setting, replacing any earlier setting for the same field path.
	 */
	private static void putInit(HashMap<String[], String> inits, String[] fields, String value) {
		// Removal compares array contents, because the map's own lookup would not find an equal
		// but distinct array.
		Iterator<String[]> it = inits.keySet().iterator();
		while (it.hasNext())
			if (Arrays.equals(it.next(), fields))
				it.remove();
		inits.put(fields, value);
	}

	private ListItem getFromTmp(int i) {
		// Converts the 1-based item number to a slot index, so the number must be at least 1.
		i--;
		if (i >= this.tmp.size())
			this.tmp.setSize(i + 1);
		ListItem li = this.tmp.get(i);
		if (li == null) {
			li = new ListItem();
			this.tmp.set(i, li);
		}
		return li;
	}

	@Override
	protected boolean isComplete() {
		resetIncompleteMsg();
		if (this.question == null) {
			// A blank question gets placeholder text instead of an error.
			if (isBlank()) {
				this.question = MessageUtils.getMessage("ListBasedPartialCreditQuestion.Unset");
			}
			else {
				this.incompleteMsg
						.append(MessageUtils.getMessage("ListBasedPartialCreditQuestion.QuestionFieldUnset"))
						.append("<BR>");
			}
		}
		// The else chain reports only the first of missing answers, grader or display.
		if (this.tmp.size() == 0)
			this.incompleteMsg.append(MessageUtils.getMessage("ListBasedPartialCreditQuestion.NoAnswersSet"))
					.append("<BR>");
		else if (this.grader == null)
			this.incompleteMsg.append(MessageUtils.getMessage("ListBasedPartialCreditQuestion.GraderUnset")).append(
					"<BR>");
		else if (this.display == null)
			this.incompleteMsg.append(
					MessageUtils.getMessage("ListBasedPartialCreditQuestion.DisplayStyleUnset")).append("<BR>");

		boolean complete = this.incompleteMsg.length() == 0;
		// Returning here keeps the later steps from dereferencing a display or grader that may
		// still be null.
		if (!complete)
			return setQuestionOK(complete);

		else {
			// Applies the parked settings now that display and grader exist; the first failure
			// ends the check.
			Iterator<String[]> it = this.displayInits.keySet().iterator();
			while (it.hasNext()) {
				String[] fields = it.next();
				String value = this.displayInits.get(fields);
				try {
					this.display.init(fields, value);
				}
				catch (InitException e) {
					this.incompleteMsg.append(
							MessageUtils.getMessage("ListBasedPartialCreditQuestion.ErrorInitializingDisplay"))
							.append(" " + e.getMessage() + "<BR>");
					return setQuestionOK(false);
				}
			}
			it = this.graderInits.keySet().iterator();
			while (it.hasNext()) {
				String[] fields = it.next();
				String value = this.graderInits.get(fields);
				try {
					this.grader.init(fields, value);
				}
				catch (InitException e) {
					this.incompleteMsg.append(
							MessageUtils.getMessage("ListBasedPartialCreditQuestion.ErrorInitializingDisplay"))
							.append(" " + e.getMessage() + "<BR>");
					return setQuestionOK(false);
				}
			}
			// Collect questions into proper array
			this.list = this.tmp.toArray(new ListItem[this.tmp.size()]);
			this.display.setList(this.list);

			boolean atLeastOneQuestionGivesMaxCredit = false;

			// Check that each list item is complete
			for (int i = 0; i < this.list.length; i++) {
				ListItem li = this.list[i];
				// A gap is reported with its 1-based number and stops the check, since the later
				// credit test would fail on a null item.
				if (li == null) {
					this.incompleteMsg.append(
							MessageUtils.getMessage("ListBasedPartialCreditQuestion.MissingAnswer")).append(
							" " + (i + 1) + "<BR>");
					return setQuestionOK(false);
				}
				else if (!li.isComplete()) {
					this.incompleteMsg.append(
							MessageUtils.getMessage("ListBasedPartialCreditQuestion.ListItem")).append(
							" " + (i + 1) + ": " + li.getIncompleteMsg() + "<BR>");
				}
				// Requires an item with credit exactly 1.0; credits 0.5 and 0.8 alone produce the
				// full-credit message.
				atLeastOneQuestionGivesMaxCredit |= li.credit == 1.0;
			}
			if (!atLeastOneQuestionGivesMaxCredit) {
				this.incompleteMsg.append(
						MessageUtils.getMessage("ListBasedPartialCreditQuestion.MandatoryFullCredit")).append(
						"<BR>");
			}
			// The superclass may append its own problems, so completeness is measured again
			// afterwards.
			super.isComplete(); // Generate appropriate incompleteMsg if there
			// is one
			complete = this.incompleteMsg.length() == 0;
			return setQuestionOK(complete);
		}
	}

	@Override
	public boolean isComment() {
		// True when any item has a comment, otherwise falls back to the question-level answer from
		// the superclass.
		for (int i = 0; i < list.length; i++) {
			if (list[i].comment != null)
				return true;
		}
		return super.isComment();
	}

	/**
	 * Write the contents of this question to the provided XML question element
	 */
	@Override
	public void writeElementsTo(Ques ques) {
		super.writeElementsTo(ques);

		ques.text = trimEmptifyNull(this.question);

		// The grader element is written with the type "List" and the grader's name.
		ques.grader = new gateway.question.xml.question.grader.Grader("List", this.grader.getName());
		ques.display = new gateway.question.xml.question.display.Display(this.display.getName());
		Iterator<String[]> it = this.displayInits.keySet().iterator();
		while (it.hasNext()) {
			String[] fields = it.next();
			String value = this.displayInits.get(fields);
			// Only the permute sub-setting reaches the XML, and any value other than "true" is
			// written as "false".
			if (fields[1].equals("permute"))
				ques.display.setPermute(new Boolean(value.equals("true")).toString());
		}

		int n = this.list.length;
		boolean hasComments = false;

		ques.answers = new Vector<ListAnswer>();
		ques.answers.setSize(n);
		ques.credits = new Vector<ListCredit>();
		ques.credits.setSize(n);
		ques.comments = new Vector<ChoiceComment>();
		ques.comments.setSize(n);
		for (int i = 0; i < n; i++) {
			ListItem li = this.list[i];
			ques.answers.setElementAt(new ListAnswer(li.answer), i);
			ques.credits.setElementAt(new ListCredit("" + li.credit), i);
			// Empty comments are written as "" so the three vectors stay parallel; if no item has
			// one, the comments vector is dropped entirely, which readElementsFrom accepts.
			if (li.comment != null && li.comment.length() > 0) {
				hasComments = true;
				ques.comments.setElementAt(new ChoiceComment(li.comment), i);
			}
			else
				ques.comments.setElementAt(new ChoiceComment(""), i);
		}
		if (!hasComments)
			ques.comments = null;
	}

	/**
	 * Write the contents of this question to the provided Hashtable
	 */
	@Override
	public void writeFieldsTo(Hashtable t) {
		// Writes the same dot-path keys that init reads back, so the table can rebuild the
		// question field by field.
		t.put("question", this.question);
		t.put("grader", this.grader.getName());
		Iterator<String[]> it = this.graderInits.keySet().iterator();
		while (it.hasNext()) {
			String[] fields = it.next();
			String value = this.graderInits.get(fields);
			t.put(this.toDotString(fields), value);
		}
		t.put("display", this.display.getName());
		it = this.displayInits.keySet().iterator();
		while (it.hasNext()) {
			String[] fields = it.next();
			String value = this.displayInits.get(fields);
			t.put(this.toDotString(fields), value);
		}
		for (int i = 0; i < this.list.length;) {
			ListItem li = this.list[i];
			// Incrementing before use gives 1-based keys: the item at index 0 becomes "answer.1"
			// and "credit.1".
			i++;
			int k = i;
			t.put("answer." + k, li.answer);
			t.put("credit." + k, "" + li.credit);
			if (li.comment != null)
				t.put("comment." + k, li.comment);
		}
		super.writeFieldsTo(t);
	}

	/**
	 * Used on the student's own response in feedback so any markup in it shows as text.
	 */
	private static String escapeHtml(String s) {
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

	/**
	 * Rejoins a split path, turning {"display","permute"} into "display.permute" for the key that
	 * init will split again.
	 */
	private String toDotString(String[] a) {
		StringBuffer sb = new StringBuffer(a[0]);
		for (int i = 1; i < a.length; i++)
			sb.append(".").append(a[i]);
		return sb.toString();
	}

	public String hideInlineHtml(String id, Response prev, Version v, HttpServletRequest request)
			throws RandomizationException {
		// The hidden form is randomized here, while poseInlineHtml returns the display's inline
		// form as is.
		return this.randomizeText(this.display.getHiddenDisplay(id, prev, v), v);
	}

	public String poseInlineHtml(String id, Response r, Version v, HttpServletRequest request, boolean disable)
			throws RandomizationException {
		return this.display.getInlineDisplay(id, r, v, disable);
	}

	/**
	 * Pose the question in HTML for use by QuestionEngine
	 */
	public final String poseInlineHtmlForQE(String id, Response prevResponse, Version v, HttpServletRequest request,
			boolean disable, boolean correct, boolean showIndicators, boolean showAnswer, boolean renderQuestionText) throws RandomizationException {

		// Question text is prepended only when requested; indicator and answer-reveal markup
		// follow it.
		StringBuffer qu = renderQuestionText(v, renderQuestionText);

		if (showIndicators) {
			// The indicator image is named "ans.<id>.0", using the single response slot 0.
			String imageFieldName = "ans." + id + "." + 0;
			String imgtxt;
			if (correct)
				imgtxt = "&nbsp;<img class=\"questionErrorIndicator\" name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/correct_small.png\">&nbsp;";
			else
				imgtxt = "&nbsp;<img class=\"questionErrorIndicator\" name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/incorrect_small.png\">&nbsp;";
			qu.append(imgtxt);
		}
		// The request attribute is visible to the display while it renders below and is removed
		// before returning.
		if (correct && (showIndicators || showAnswer))
			request.setAttribute("correctAnswerFromQE", "true");

		StringBuffer sb = new StringBuffer();
		sb.append(this.display.getInlineDisplay(id, prevResponse, v, disable));
		if (showAnswer) {
			sb.append(this.randomizeText(showCorrectAnswer(prevResponse, v), v));
		}
		if (correct)
			request.removeAttribute("correctAnswerFromQE");
		return qu.append(sb).toString();
	}

	private StringBuffer renderQuestionText(Version v, boolean renderQuestionText) throws RandomizationException {
		StringBuffer qu = new StringBuffer();
		if (renderQuestionText) {
			qu.append(this.randomizeText(this.question, v));
			qu.append("<br>\n");
		}
		return qu;
	}

	/**
	 * Shows a blank line where the inline answer would go.
	 */
	public String poseStaticInlineHtml(Version v) throws RandomizationException {
		// display something static.... in this case an underline
		return "__________";
	}

	String getLocalVersion(RandomizationVariables vars) {
		return this.display.getLocalVersion(vars);
	}

	/**
	 * Return the question in completed HTML form
	 */
	@Override
	public String poseInHtml(String id, Response r, Version v, HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();
		try {
			// On failure, the error report includes whatever HTML was built before the exception.
			sb.append(this.randomizeText(this.question, v));
			sb.append("\n<BR>\n<BR>\n");
			sb.append(this.display.getDisplay(id, r, v, false));
			return sb.toString();
		}
		catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("ListBasedPartialCreditQuestion.QuestionError"),
					sb.toString(), e);
		}
	}

	/**
	 * Return the question in completed HTML form
	 */
	@Override
	public String poseInStaticHtml(Version v) {
		try {
			return this.randomizeText(this.question, v);
		}
		catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("ListBasedPartialCreditQuestion.QuestionError"),
					this.question, e);
		}
	}

	/**
	 * Return a string which explains the formatting errors in the answer if
	 * any
	 */
	@Override
	public String getFormatErrors(Response r, Version v) {
		String resp;
		// Format checks run only on a non-null, non-empty response; otherwise the no-answer
		// warning is returned.
		if (r != null && (resp = (String) r.getValue(0)) != null) {
			if (!this.display.isEmptyResponse(resp)) {
				return this.grader.getFormatErrors(resp);
			}
		}
		return MessageUtils.getMessage("ListBasedPartialCreditQuestion.NoAnswerWarning");
	}

	/**
	 * Return a percentage grade of the response In this case, grades against
	 * one of several potential answers
	 */
	@Override
	public double grade(Response r, Version v) {
		// A response that matches no item earns 0.
		int gr = this.getMatchIndex(r, v);
		return ((gr >= 0) ? this.list[gr].credit : 0);
	}

	/**
	 * Determine which ListItem this Response matches, if any
	 */
	private int getMatchIndex(Response r, Version v) {
		// gr starts at 0 and must be strictly exceeded, so items with credit 0 or less never match
		// and ties keep the earlier item; with credits 0.5, 1.0, 1.0 and all matching, index 1
		// wins.
		int ret = -1;
		double gr = 0;
		String resp;
		if (r != null && (resp = (String) r.getValue(0)) != null) {
			for (int i = 0; i < this.list.length; ++i) {
				// An item whose answer cannot be randomized is skipped rather than failing the
				// whole match.
				try {
					ListItem li = this.list[i];
					String ans = this.randomizeText(li.answer, v);
					if (li.credit > gr && this.matches(ans, resp)) {
						ret = i;
						gr = li.credit;
					}
				}
				catch (RandomizationException e) {
				}
			}
		}
		return ret;
	}

	private boolean matches(String ans, String resp) {
		return this.grader.matches(ans, resp);
	}

	/**
	 * Return the correct answer to be used for feedback
	 */
	@Override
	public String getAnswerForFeedback(Response r, Version v) throws RandomizationException {

		// maxNum counts each time the running maximum is met or raised, and maxIndex ends on the
		// last item at the maximum; credits 0.5 then 1.0 give maxNum 2.
		int maxNum = 0;
		int maxIndex = 0;
		double maxCredit = 0;

		for (int i = 0; i < this.list.length; i++) {
			if (this.list[i].credit >= maxCredit && this.list[i].credit > 0) {
				maxCredit = this.list[i].credit;
				maxNum++;
				maxIndex = i;
			}
		}

		StringBuilder sb = new StringBuilder();
		if (maxCredit > 0) {
			if (maxNum > 1) {
				sb.append("<ul>");
				for (int i = 0; i < this.list.length; i++) {
					// Lists every item whose credit equals the maximum, so credits 0.5 then 1.0
					// produce a one-entry list.
					if (list[i].credit == maxCredit) {
						sb.append("<li>").append(this.list[i].answer).append("</li>");
					}		
				}
				sb.append("</ul>");
			} else {
				sb.append(this.list[maxIndex].answer);
			}
		} else {
			sb.append("no correct answer provided");
		}

		// The built HTML is randomized as a whole, so answers with variables show their
		// version-specific values.
		return this.randomizeText(sb.toString(), v);
	}

	/**
	 * Return the correct answer to be used for feedback
	 */
	public String getAnswerForFeedback(Response r, Version v, String questionId) throws RandomizationException {
		return this.getAnswerForFeedback(r, v);
	}
	
	/**
	 * Return the response to be used for feedback; the question id and attempt number are not used
	 */
	public String getResponseForFeedback(Response r, Version v, String questionId, int attempt) throws RandomizationException {
		// The question id and attempt number are ignored.
		return this.getResponseForFeedback(r, v);
	}

	public String getResponseForFeedback(Response r, Version v) throws RandomizationException {
		// A missing response yields an empty string.
		return r == null ? "" : (String) r.getValue(0);
	}

	/**
	 * Return a comment on the response to this question in this version, as
	 * HTML
	 */
	@Override
	public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy) {
		StringBuffer sb = new StringBuffer();
		Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy;
		Assignment.FeedbackPolicy.FEEDBACK_TYPE cmtPolicy;

		// Without a policy, both the correct answer and the comment are always shown.
		if (fbPolicy == null) {
			ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
			cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
		}
		else {
			ansPolicy = fbPolicy.getAnswerPolicy();
			cmtPolicy = fbPolicy.getCommentPolicy();
		}
		// Stored on the instance; a null response uses 1 as the passing score.
		this.passingScore = (r == null ? 1 : r.getPassingScore());

		sb.append("\n\n<table>\n<tr>\n<td width=20></td>\n");

		try {
			sb.append("<td>").append(this.randomizeText(this.question, v)).append(
					"</td>\n");
		}
		catch (RandomizationException e) {
			e.printStackTrace();
			return reportRandomizationError(MessageUtils.getMessage("ListBasedPartialCreditQuestion.FeedbackError"),
					sb.toString(), e);
		}
		sb.append("<td width=20></td>\n");
		sb.append("<td>");
		// grade is compared with the passing score, so partial credit at or above it still counts
		// as correct.
		if (grade >= this.passingScore)
			sb
					.append(
							"<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>")
					.append(MessageUtils.getMessage("Button.Correct.Label")).append("</font></b></div>");
		else
			sb
					.append(
							"<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>")
					.append(MessageUtils.getMessage("Button.Incorrect.Label")).append("</font></b></div>");
		sb.append("</td>\n</tr>\n</table>\n\n");

		sb.append(getRefdHintsAsHtml(r));

		sb.append("<table>\n");
		sb
				.append("<tr valign=to><td align=right><b>")
				.append(MessageUtils.getMessage("ListBasedPartialCreditQuestion.YourAnswer")).append("</b></td>\n");
		// The response is escaped before display; String.valueOf turns a null value into the text
		// "null".
		sb.append("<td>").append(r != null ? escapeHtml(String.valueOf(r.getValue(0))) : "").append("</td></tr>\n");
		if (grade >= this.passingScore) {
			// For a passing grade, the correct answer is shown only under ALWAYS or
			// CORRECT_RESPONSE; other policies skip the row.
			switch (ansPolicy) {
			case ALWAYS:
			case CORRECT_RESPONSE:
				sb.append("<tr><td align=right><b>").append(
						MessageUtils.getMessage("ListBasedPartialCreditQuestion.CorrectAnswer")).append(
						"</b></td><td>");
				try {
					sb.append(this.getAnswerForFeedback(r, v));
				}
				catch (Exception e) {
					return reportRandomizationError(MessageUtils.getMessage("ListBasedPartialCreditQuestion.FeedbackError"),
							sb.toString(), e);
				}
				sb.append("</td></tr>\n");
				break;
			}
			switch (cmtPolicy) {
			case ALWAYS:
			case CORRECT_RESPONSE:
				int ind = this.getMatchIndex(r, v);
				String cmt;
				// Prefers the matched item's comment and falls back to the question-level comment;
				// no row is written when both are null.
				if (ind < 0 || (cmt = this.list[ind].comment) == null)
					cmt = this.comment;
				if (cmt != null)
					try {
						sb.append("<tr valign=top><td align=right><b>").append(
								MessageUtils.getMessage("ListBasedPartialCreditQuestion.Comment")).append("</b></td><td>")
								.append(this.randomizeText(cmt, v)).append("</td></tr>\n");
					}
					catch (RandomizationException e) {
						e.printStackTrace();
						return reportRandomizationError(MessageUtils.getMessage("ListBasedPartialCreditQuestion.FeedbackError"),
								sb.toString(), e);
					}
				break;
			}
		}
		else {
			// Mirrors the passing branch, but shows rows under ALWAYS or INCORRECT_RESPONSE.
			switch (ansPolicy) {
			case ALWAYS:
			case INCORRECT_RESPONSE:
				sb.append("<tr><td align=right><b>").append(
						MessageUtils.getMessage("ListBasedPartialCreditQuestion.CorrectAnswer")).append(
						"</b></td><td>");
				try {
					sb.append(this.getAnswerForFeedback(r, v));
				}
				catch (Exception e) {
					return reportRandomizationError(MessageUtils.getMessage("ListBasedPartialCreditQuestion.FeedbackError"),
							sb.toString(), e);
				}
				sb.append("</td></tr>\n");
				break;
			}
			switch (cmtPolicy) {
			case ALWAYS:
			case INCORRECT_RESPONSE:
				int ind = this.getMatchIndex(r, v);
				String cmt;
				if (ind < 0 || (cmt = this.list[ind].comment) == null)
					cmt = this.comment;
				if (cmt != null)
					try {
						sb.append("<tr valign=top><td align=right><b>").append(
								MessageUtils.getMessage("ListBasedPartialCreditQuestion.Comment")).append("</b></td><td>")
								.append(this.randomizeText(cmt, v)).append("</td></tr>\n");
					}
					catch (RandomizationException e) {
						e.printStackTrace();
						return reportRandomizationError(MessageUtils.getMessage("ListBasedPartialCreditQuestion.FeedbackError"),
								sb.toString(), e);
					}
				break;
			}
		}
		sb.append("</table>\n\n");
		return sb.toString();
	}

	/**
	 * Get the answers to this question
	 */
	public String[] getAnswer() {
		// Returns raw answer text, before any randomization.
		String[] ans = new String[this.list.length];
		for (int i = 0; i < this.list.length; ++i)
			ans[i] = this.list[i].answer;
		return ans;
	}

	/**
	 * Get the number of answers to this question
	 */
	public int getSize() {
		return this.getAnswer().length;
	}

	public int getNumberOfAttempts(int attemptNumberFromPolicy) {
		int attempts = attemptNumberFromPolicy;			
		if (this.getMode() != null) { // only applies when a mode is set
			// In menu mode, attempts stay below the number of choices: 4 items with policy 5 give
			// 3, while policy 3 stays 3.
			if (this.display.getDisplayMode().equals("menu")) {
				// keep attempts below the number of menu choices
				attempts = this.getSize() > attemptNumberFromPolicy ? attemptNumberFromPolicy : this.getSize() - 1;
			}
			else { 
				// do attemptNumberFromPolicy
				attempts = attemptNumberFromPolicy;
			}
		}
		// Never less than 1, so a one-item menu that computes 0 still allows a single attempt.
		attempts = (attempts >= 1) ? attempts : 1;
		return attempts;
	}

    public String showCorrectAnswer(Response r, Version v) throws RandomizationException {
        // Wraps the feedback answer in a labelled span used when answers are revealed inline.
        return "<span class=\"mghCorrectAnswer\">&nbsp;Correct answer:&nbsp;" + this.getAnswerForFeedback(r, v) + "</span>";
    }
}
