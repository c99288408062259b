/*
 * Defines a question answered through an embedded Flash movie rather than a text box. Its settings
 * come either from an XML `Ques` element (`readElementsFrom`) or from tag/value pairs (`init`),
 * and they are written back the same two ways (`writeElementsTo`, `writeFieldsTo`). `poseInHtml`
 * emits hidden inputs declaring a one-element list response named `ans.<id>`, followed by an
 * object/embed block. That block's FlashVars carry the previous response, a locked flag and the
 * configured parameters. `grade` either takes a score the client sends before `;`, or compares the
 * response to the randomized answer. `commentOnResponseInHtml` re-renders the movie locked, beside
 * the correct answer when the feedback policy allows.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.question.xml.question.param.Param;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import server.cgi.CGI;

public class FlashQuestion extends Question {
	private static final long serialVersionUID = 1L;

	/**
	 * Splits a client-graded response into score and response, e.g. "0.75;abc" gives score 0.75
	 * and response "abc".
	 */
	private static final char RESPONSE_SEPARATOR_CHAR = ';';

	private String question;
	private String movie;
	private String answer;
	private String bgcolor = "#FFFFFF"; // default to white
	private boolean clientGrading = false; // [server,client], default server
	/**
	 * Name-to-value pairs handed to the movie as FlashVars; a HashMap keeps no order, so their
	 * order in the output is arbitrary.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	/**
	 * Width and height must both be above zero for `isComplete` to accept the question.
	 */
	private int width;
	private int height;

	protected String getResponseType() {
		return (StringListResponse.getType());
	}

	public void readElementsFrom(Ques ques) throws InitException {
		super.readElementsFrom(ques);
		question = trimEmptifyNull(ques.text);
		// Without an answer element the answer stays null, which `isComplete` reports first.
		if (ques.answer != null)
			answer = trimNullifyEmpty(ques.answer.getRegularAnswer());
		movie = trimNullifyEmpty(ques.movie);
		// Any parse failure of width or height is rethrown as `InitException` carrying only the
		// exception's message.
		try {
			width = Integer.parseInt(trimNullifyEmpty(ques.width));
			height = Integer.parseInt(trimNullifyEmpty(ques.height));
		} catch (Exception e) {
			throw new InitException(e.getMessage());
		}
		if (ques.params != null) {
			try {
				// A later param with the same trimmed name overwrites an earlier one; a null name
				// or value throws from `trim` and is wrapped as `InitException`.
				for (int i = 0; i < ques.params.size(); ++i) {
					Param p = ques.params.get(i);
					parameters.put(p.getName().trim(), p.getValue().trim());
				}
			} catch (Exception e) {
				throw new InitException(e.getMessage());
			}
		}
		// The white default is kept unless a non-empty colour is given.
		if (trimNullifyEmpty(ques.bgcolor) != null)
			bgcolor = ques.bgcolor.trim();
		// Any grading value other than "client" (case-insensitive), including none, selects server
		// grading.
		clientGrading = "client".equalsIgnoreCase(trimNullifyEmpty(ques.grading));
	}

	/**
	 * Dispatches on the first field as the tag; unknown tags go to the superclass so shared
	 * question fields are still set.
	 */
	public void init(String[] fields, String value) throws InitException {
		String tag = fields[0];
		if (tag.equals("question")) {
			question = value;
		} else if (tag.equals("answer")) {
			answer = value;
		} else if (tag.equals("movie")) {
			movie = value;
		} else if (tag.equals("width")) {
			width = Integer.parseInt(value);
		} else if (tag.equals("height")) {
			height = Integer.parseInt(value);
		} else if (tag.equals("param")) {
			String name = getParamName(fields);
			parameters.put(name, value);
		} else if (tag.equals("bgcolor")) {
			bgcolor = value;
		} else if (tag.equals("grading")) {
			clientGrading = "client".equalsIgnoreCase(value);
		} else {
			super.init(fields, value);
		}
	}

	/**
	 * Joins all fields after the tag with dots, e.g. {"param","a","b"} gives "a.b", matching the
	 * "param." keys that `writeFieldsTo` emits.
	 */
	private String getParamName(String[] fields) {
		StringBuffer sb = new StringBuffer(64);
		for (int i = 1; i < fields.length; i++) {
			if (i > 1)
				sb.append(".");
			sb.append(fields[i]);
		}
		return sb.toString();
	}

	/**
	 * Reports only the first missing item in the order answer, movie, width, height; the
	 * superclass check runs only when all four are present.
	 */
	protected boolean isComplete() {
		resetIncompleteMsg();
		if (answer == null) {
			incompleteMsg.append(MessageUtils.getMessage("FlashQuestion.NoAnswerProvided")).append("<BR>");
		} else if (movie == null) {
			incompleteMsg.append(MessageUtils.getMessage("FlashQuestion.NoMovieProvided")).append("<BR>");
		} else if (width <= 0) {
			incompleteMsg.append(MessageUtils.getMessage("FlashQuestion.WrongWidth")).append("<BR>");
		} else if (height <= 0) {
			incompleteMsg.append(MessageUtils.getMessage("FlashQuestion.WrongHeight")).append("<BR>");
		} else {
			super.isComplete();
		}
		boolean complete = incompleteMsg.length() == 0;
		return (setQuestionOK(complete));
	}

	public void writeElementsTo(Ques ques) {
		super.writeElementsTo(ques);
		ques.text = trimEmptifyNull(question);
		// The answer is always wrapped in an `Answer`, even when it is null.
		ques.answer = new Answer(answer);
		ques.movie = movie;
		ques.width = "" + width;
		ques.height = "" + height;
		ques.bgcolor = bgcolor;
		ques.grading = clientGrading ? "client" : "server";
		ArrayList<Param> al = new ArrayList<Param>();
		Iterator it = parameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			al.add(new Param(entry.getKey().toString(), entry.getValue().toString()));
		}
		// Params are written only when the map is non-empty, so an empty map leaves `ques.params`
		// as it was.
		if (al.size() > 0)
			ques.params = new Vector<Param>(al);
	}

	/**
	 * Keys mirror the tags accepted by `init`, including "param.<name>", so the table can be fed
	 * back through `init`; null text fields are omitted.
	 */
	void writeFieldsTo(Hashtable t) {
		if (question != null)
			t.put("question", question);
		if (answer != null)
			t.put("answer", answer);
		if (movie != null)
			t.put("movie", movie);
		t.put("width", "" + width);
		t.put("height", "" + height);
		t.put("bgcolor", bgcolor);
		t.put("grading", clientGrading ? "client" : "server");
		Iterator it = parameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			t.put("param." + entry.getKey(), entry.getValue());
		}
		super.writeFieldsTo(t);
	}

	/**
	 * A null response yields "". Under client grading the score prefix is dropped, e.g. "0.5;xyz"
	 * gives "xyz", and a value without `;` is returned whole.
	 */
	private String getValue(Response r) {
		if (r == null)
			return ("");
		if (clientGrading) {
			String s = (String) r.getValue(0);
			int k = s.indexOf(RESPONSE_SEPARATOR_CHAR);
			return (k == -1 ? s : s.substring(k + 1));
		} else {
			return ((String) r.getValue(0));
		}
	}

	/**
	 * Builds an object element with an embed nested inside a comment element; both carry the same
	 * movie, FlashVars, colour and size, and are identified as `ans.<id>.0.swf`.
	 */
	private String renderFlashMovie(String id, String resp, boolean locked, Version v) {
		String flashvars = getFlashVars(resp, locked, v);
		StringBuffer sb = new StringBuffer();
		sb.append("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\"");
		sb.append(" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,0,0\"");

		sb.append("\tWIDTH=\"").append(width).append("\" HEIGHT=\"").append(height).append("\"");
		sb.append(" id=\"ans.").append(id).append(".0.swf\">\n");

		sb.append("<param NAME=\"movie\" VALUE=\"").append(movie).append("\">\n");
		sb.append("<param NAME=\"swLiveConnect\" VALUE=\"true\">\n");
		sb.append("<param NAME=\"quality\" VALUE=\"high\">\n");
		sb.append("<param NAME=\"bgcolor\" VALUE=\"").append(bgcolor).append("\">\n");
		sb.append("<param NAME=\"FlashVars\" VALUE=\"").append(flashvars).append("\">\n");

		sb.append("<comment>");

		sb.append("<embed src=\"").append(movie).append("\"");
		sb.append(" FlashVars=\"").append(flashvars).append("\"");
		sb.append(" bgcolor=\"").append(bgcolor).append("\"");
		sb.append(" swLiveConnect=\"true\" quality=\"high\"");

		sb.append("\tWIDTH=\"").append(width).append("\" HEIGHT=\"").append(height).append("\"");

		sb.append(" ID=\"ans.").append(id).append(".0.swf\" NAME=\"ans.").append(id).append(".0.swf\"");

		sb.append(" TYPE=\"application/x-shockwave-flash\"");
		sb.append(" PLUGINSPAGE=\"http://www.macromedia.com/go/getflashplayer\">\n");
		sb.append("</embed>\n");

		sb.append("</comment>");

		sb.append("</object>");

		return (sb.toString());
	}

	/**
	 * Builds a query-style string, e.g. "response=...&locked=1&k=v". Each param value goes through
	 * `randomizeNumeric` for this version, and the raw value is used if randomization fails.
	 */
	private String getFlashVars(String resp, boolean locked, Version v) {
		StringBuffer sb = new StringBuffer();
		sb.append("response=").append(CGI.urlEscape(resp));
		sb.append("&locked=").append(locked ? "1" : "0");
		Iterator it = parameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String name = (String) e.getKey();
			String value;
			try {
				value = randomizeNumeric((String) e.getValue(), v);
			} catch (RandomizationException ex) {
				value = (String) e.getValue();
			}
			sb.append("&").append(CGI.urlEscape(name)).append("=").append(CGI.urlEscape(value));
		}
		return (sb.toString());
	}

	/**
	 * The hidden inputs, question text and movie are assembled first, and the whole HTML is then
	 * randomized in one pass; on failure the assembled HTML is passed to the error report.
	 */
	public String poseInHtml(String id, Response prevResponse, Version v, HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();
		sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".type\" value=\"list\">\n");
		sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".length\" value=\"1\">\n");
		sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".0\">\n");
		if (question != null)
			sb.append(question).append("<P>");
		sb.append(renderFlashMovie(id, getValue(prevResponse), false, v));
		try {
			return randomizeText(sb.toString(), v);
		} catch (RandomizationException e) {
			return (reportRandomizationError(MessageUtils.getMessage("FlashQuestion.Question"), sb.toString(), e));
		}
	}

	/**
	 * Static HTML cannot host the movie, so only an explanatory message is returned.
	 */
	public String poseInStaticHtml(Version v) {
		return MessageUtils.getMessage("FlashQuestion.WrongAssignmentPolicy");
	}

	/**
	 * Client grading: "0.8;resp" scores 0.8, while a missing `;` or a non-numeric prefix scores 0.
	 * Server grading: exact string equality with the randomized answer scores 1, anything else 0.
	 */
	public double grade(Response r, Version v) {
		if (clientGrading) // the client sends "score;response"
		{
			String s = (String) r.getValue(0);
			int k = s.indexOf(RESPONSE_SEPARATOR_CHAR);
			try {
				return (k == -1 ? 0.0 : Double.parseDouble(s.substring(0, k)));
			} catch (NumberFormatException e) {
				return (0.0);
			}
		} else {
			try {
				return ((getValue(r).equals(randomizeText(answer, v))) ? 1.0 : 0.0);
			} catch (RandomizationException e) {
				return (0.0);
			}
		}
	}

	public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy) {
		StringBuffer sb = new StringBuffer();
		// A null policy is replaced with a default one.
		fbPolicy = fbPolicy == null ? new Assignment.FeedbackPolicy() : fbPolicy;
		sb.append("<TABLE>");
		sb.append("<TR><TD>");
		if (question != null)
			sb.append(question).append("<P>");
		// Stores the passing score in the inherited field, using 1.0 when there is no response, so
		// the later verdict and comment checks use the same threshold.
		passingScore = r == null ? 1.0 : r.getPassingScore();
		if (fbPolicy.showAnswerForGrade(grade, passingScore)) {
			sb.append("<TABLE BORDER=\"1\">");
			sb.append("<TR CLASS=\"shade\">").append("<TH>").append(MessageUtils.getMessage("FlashQuestion.YourResponse")).append("</TH>")
					.append("<TH>").append(MessageUtils.getMessage("FlashQuestion.CorrectResponse")).append("</TH>").append("</TR>");
			// Movies in feedback are locked and all use id "0".
			sb.append("<TR><TD>").append(renderFlashMovie("0", getValue(r), true, v)).append("</TD>");
			try {
				sb.append("<TD>").append(renderFlashMovie("0", randomizeText(answer, v), true, v)).append("</TD>").append("</TR>");
			} catch (RandomizationException e) {
				// If the answer cannot be randomized, the raw answer is shown instead.
				sb.append("<TD>").append(renderFlashMovie("0", answer, true, v)).append("</TD>").append("</TR>");
			}
			sb.append("</TABLE>");
		} else {
			sb.append(renderFlashMovie("0", getValue(r), true, v));
		}
		sb.append("</TD>");
		sb.append("<TD>");
		// The verdict image depends only on whether the grade reaches the passing score.
		sb.append(grade >= passingScore
				? "<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>"
						+ MessageUtils.getMessage("Button.Correct.Label") + "</font></b></div>"
				: "<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>"
						+ MessageUtils.getMessage("Button.Incorrect.Label") + "</font></b></div>");
		sb.append("</TD>");
		sb.append("</TR></TABLE><P>");
		sb.append(getRefdHintsAsHtml(r));
		if (comment != null && fbPolicy.showCommentForGrade(grade, passingScore)) {
			sb.append("<b>").append(MessageUtils.getMessage("FlashQuestion.Feedback")).append("</b>");
			sb.append(comment);
		}
		// The finished feedback, including question text and comment, is randomized as a whole.
		try {
			return randomizeText(sb.toString(), v);
		} catch (RandomizationException e) {
			return (reportRandomizationError(MessageUtils.getMessage("FlashQuestion.FeedbackError"), sb.toString(), e));
		}
	}

	/**
	 * Always a one-element array, so `getSize` returns 1.
	 */
	public String[] getAnswer() {
		return new String[] { answer };
	}

	public int getSize() {
		return getAnswer().length;
	}
}
