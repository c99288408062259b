package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.question.xml.question.Ques;
import gateway.response.MultipartResponse;
import gateway.response.Response;
import gateway.util.Util;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides a questions that changes when the student answers it.
 */
public class DynamicQuestion extends MultipartQuestion {

	private static final long serialVersionUID = 1L;

	public static final int EXIT_WHEN_CORRECT = 0;
    public static final int EXIT_WHEN_INCORRECT = 1;
    public static final int EXIT_WHEN_NEVER = 2;
    public static final int EXIT_WHEN_ALWAYS = 3;

	// Contains string lists of internal variables.
	// These are in string format until the "isComplete()" method is called.
	// These are required because, unlike the MultipartQuestion, this question's
	// arrays can only be initalized after they are read from disk and therefore
	// can't be initalized in init(string,string). Becuase their number wasn't known
	// when they were read it is impossible to guess the number of entries to put
	// into the array.
	private String tmpAttempts;
	private String tmpDisplay;
	private String tmpExit;
	private String tmpShowAnswer;

	/* Question wide variables. */
	private int[] attempts;

	/* -- qus[] specific variables. -- */
	/**
	 * Variables that correspond to each question and will display to the student
	 * once he has exceeded the number of maxAttempts for that question..
	 */
	private boolean[] showAnswer;

    /** When the student leaves each question part: once it has been answered
      * correctly, once it has been answered wrongly, never, or always.
      *
      * This is defined by: 0, 1, 2 and 3 respectively.
      */
    private int[] exit;

    /** If true then once the user has exceeded the maxAttempts value and/or
      * if a correct answer has been given to this question then this question
      * will be displayed. */
    private boolean[] display; //TODO rename?

	public DynamicQuestion() {
	}



	/***********************
	 Question Creation
	 ***********************/
	/**
	 * Uses xml node elements to initialize this question.
	 * Search for elements specific to this type of question
	 * (only Dynamic Questions) and let the superclass deal with that superclass's own
	 * attributes and elements.
	 */
	@Override
	public void readElementsFrom(Ques ques) throws InitException {
		// Probably should not directly access Ques object as it's an implimentation detail
		super.readElementsFrom(ques);
		//TODO add elements to be read.
	}

	//TODO new javadoc
	/**
	 * Initialize from the key,value pair.
	 * The first element of the string splits at each "." and we may use it to figure out how far we
	 * should go before getting to the information we want.
	 * i.e. Given: "question2.1.3" -- we are obviously trying to initialize a question, specifically
	 * the third question of the first question_
	 *	Before we even get here the string array has been shortened to "1.3" because we don't care
	 *		 what "question" was used from just here -- it was handled before this point.
	 */
	@Override
	public void init(String[] fields, String value) throws InitException {
		if (fields[0].equals("attempts")) {
			tmpAttempts = value;

		} else if (fields[0].equals("display")) {
			tmpDisplay = value;

		} else if (fields[0].equals("exit")) {
			tmpExit = value;

		} else if (fields[0].equals("showAnswer")) {
			tmpShowAnswer = value;

		} else {
			super.init(fields,value);
		}
	}

	/**
	 * Returns true if enough data was given to the question to allow it to be completed (i.e.
	 * the field initialization -- not the graded values. You don't need the question's answers
	 * for it to be completed...).
	 * This method also populates all arrays.
	 */
	@Override
	protected boolean isComplete() {
		resetIncompleteMsg();
		boolean complete = super.isComplete();
		try {
			setAttempts(tmpAttempts);
			setShowAnswer(tmpShowAnswer);
			setExit(tmpExit);
			setDisplay(tmpDisplay);
		} catch (NumberFormatException e){
			incompleteMsg.append(MessageUtils.getMessage("MultipartQuestion.InvalidWeights"));
			complete = false;
		}

		return setQuestionOK(complete);
	}

	private void setAttempts(String list) {
		if (list == null) {
			attempts = new int[qus.length];
			for (int i=0; i<attempts.length; i++){
				attempts[i] = 1;
			}
			return;
		}

		StringTokenizer stz = new StringTokenizer(list, ", ");
		attempts = new int[stz.countTokens()];

		for (int i=0; i<attempts.length && stz.hasMoreTokens(); i++) {
			int k = Integer.parseInt(stz.nextToken());
			attempts[i] = k;
		}
	}

	private void setShowAnswer(String list) {
		if (list == null) {
			showAnswer = new boolean[qus.length];
			for (int i=0; i<showAnswer.length; i++){
				showAnswer[i] = false;
			}
			return;
		}

		StringTokenizer stz = new StringTokenizer(list, ", ");
		showAnswer = new boolean[stz.countTokens()];

		for (int i=0; i<showAnswer.length && stz.hasMoreTokens(); i++) {
			boolean k = Boolean.parseBoolean(stz.nextToken());
			showAnswer[i] = k;
		}
	}

	private void setDisplay(String list) {
		if (list == null) {
			display = new boolean[qus.length];
			for (int i=0; i<display.length; i++){
				display[i] = false;
			}
			return;
		}

		StringTokenizer stz = new StringTokenizer(list, ", ");
		display = new boolean[stz.countTokens()];

		for (int i=0; i<display.length && stz.hasMoreTokens(); i++) {
			boolean k = Boolean.parseBoolean(stz.nextToken());
			display[i] = k;
		}
	}

	private void setExit(String list) {
		if (list == null) {
			exit = new int[qus.length];
			for (int i=0; i<exit.length; i++){
				exit[i] = 0;
			}
			return;
		}

		StringTokenizer stz = new StringTokenizer(list, ", ");
		exit = new int[stz.countTokens()];

		for (int i=0; i<exit.length && stz.hasMoreTokens(); i++) {
			int k = Integer.parseInt(stz.nextToken());
			exit[i] = k;
		}
	}

	/*****************************
	 * Commands
	 ****************************/
	public boolean correct(Response r, Version v, int index) {
		if (r == null) {
			return false;
		}

		double g = 0;
		MultipartResponse mpr = (MultipartResponse)r;
		MultipartVersion multiv = new MultipartVersion(v);

		if (qus[index].grade((Response)mpr.getValue(index), multiv.getVersion(index)) >= passingScore) {
			return true;
		}

		return false;
	}

	public double grade(Response r, Version v, int index) {
		if (r == null) {
			return 0;
		}

		double g = 0;
		MultipartResponse mpr = (MultipartResponse)r;
		MultipartVersion multiv = new MultipartVersion(v);
		return getWeighting(index) * qus[index].grade((Response)mpr.getValue(index), multiv.getVersion(index));
	}

	/**
	 * Delegates to the full overload, starting with no recorded attempts or correct parts.
	 */
	public String poseInHtml(String id, Response prev, Version v, boolean disabled, boolean showHints,
							int qIndex, HttpServletRequest request) {
		//This should be called from Question for everything so this method should not be used.
		return poseInHtml(id, prev, v, showHints, qIndex, disabled, request, 0, null, null);
	}


	/**
	 * Renders the question parts up to and including the one the student is
	 * currently working on, followed by hidden inputs holding the attempt and
	 * correctness state of every part.
	 */
	public String poseInHtml(String id, Response prev, Version v, boolean showHints,
							int qIndex, boolean disabled,
							HttpServletRequest request, int currentIndex, int[] studentAttempts, boolean correct[]) {
		String gradeId = "";
		String _gradeId = "";

		// start from fresh state when the arrays are missing or don't match the parts
		if (studentAttempts == null || studentAttempts.length != qus.length) {
			studentAttempts = new int[qus.length];
			for (int i=0; i<studentAttempts.length; i++)
				studentAttempts[i] = 0;
		}
		if (correct == null || correct.length != qus.length) {
			correct = new boolean[qus.length];
			for (int i=0; i<correct.length; i++)
				correct[i] = false;
		}

		try {
			StringBuffer sb = new StringBuffer(getResponseTypeTag(id));
			MultipartResponse mpp = (MultipartResponse)prev;	// previous responses
			MultipartVersion multiv = new MultipartVersion(v);	// problem variation

			sb.append("<script src=\"/velrenor/modules/scripts/ajax.js\"></script>");
			sb.append("<div id=\"dynamicQuestion");
			sb.append(id);
			sb.append("\">");

			sb.append("<table cellpadding=10>\n");
			if (question != null) {
				sb.append("<tr>\n<td colspan=2>\n");
				sb.append(randomizeText(question, v));
				sb.append("</td>\n</tr>\n\n");
			}

			// Pose the sub-problems
			int index = -1;
			for (int i=0; i<qus.length; ++i) {
				index++;
				int partAttempts = (i < attempts.length) ? attempts[i] : 1;
				int partExit = (i < exit.length) ? exit[i] : EXIT_WHEN_CORRECT;
				boolean lastQuestion = (!(correct[i]) && studentAttempts[i] < partAttempts);
				lastQuestion = lastQuestion || partExit == EXIT_WHEN_ALWAYS;
				lastQuestion = lastQuestion || (correct[i] && partExit == EXIT_WHEN_CORRECT);
				lastQuestion = lastQuestion || (!correct[i] && partExit == EXIT_WHEN_INCORRECT);
				lastQuestion = lastQuestion && partExit != EXIT_WHEN_NEVER;
				gradeId = id + "." + i;
				_gradeId = gradeId.replace(".","_");
				Question subQ = qus[i];
				Version subVers = multiv.getVersion(i);
				Response prevResponse = (mpp == null)? null : (Response)mpp.getValue(i);
				sb.append("<tr>\n<td valign=top>\n");
				//add the question index in the UR count format
				sb.append("<b>");
				sb.append(getIndex(i));
				sb.append("</b>");
				sb.append("</td>\n<td>");
				if (!lastQuestion) {
					sb.append(subQ.poseInHtml(gradeId, prevResponse, subVers, request));
				}	else {
					sb.append(subQ.poseInHtml(gradeId, prevResponse, subVers, request));
				}
				sb.append("</td>\n<td>");
				if (lastQuestion) {
					sb.append("<a href=\"javascript:verify");
					sb.append("();\">Verify</a>");
				}
				sb.append("</td>\n</tr>\n\n");

				//if the student is on this question stop the rendering of the other
				//questions as they have not been reached yet.
				if (lastQuestion) {
					studentAttempts[i]++;
					break;
				}
			}
			sb.append("</table>\n\n");

			sb.append("<input type=hidden name=\"ans.");
			sb.append(id);
			sb.append(".length\" value=\"");
			sb.append(index+1);
			sb.append("\"/>\n");

			sb.append("<input type=hidden name=\"index");
			sb.append("\" value=\"");
			sb.append(index);
			sb.append("\"/>\n");

			sb.append("<input type=hidden name=\"id");
			sb.append("\" value=\"");
			sb.append(id);
			sb.append("\"/>\n");

			//save the database id as well
			sb.append("<input type=hidden name=\"indexId");
			sb.append("\" value=\"");
			sb.append(getDbId());
			sb.append("\"/>\n");

			// per-part attempt counts and correctness, carried to the next request
			for(int i = 0; i < studentAttempts.length; i++){
				sb.append("<input type=hidden name=\"studentAttempts");
				sb.append("\" value=\"");
				sb.append(studentAttempts[i]);
				sb.append("\"/>\n");
			}
			for(int i = 0; i < correct.length; i++){
				sb.append("<input type=hidden name=\"correct");
				sb.append("\" value=\"");
				sb.append(correct[i]);
				sb.append("\"/>\n");
			}
			sb.append("</div>");
			return sb.toString();
		} catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("MultipartQuestion.QuestionError"), "", e);
		}
	}

	/**
	* Returns a set of all the quoted response names in the text that begin
	* with "ans." followed by <code>id</code>, without the quotation marks.
	*/
	private Set<String> parseTextForAnswers(String id, String text) {
		Set<String> list = new HashSet<>();
		Pattern ANS = Pattern.compile("\"ans\\." + id + ".*?\"");
		Matcher match = ANS.matcher(text);
		while (match.find()) {
			int start = match.start();
			int end = match.end();
			//add one so we don't get the quotations
			list.add(text.substring(start + 1, end - 1));
		}
		return list;
	}



	/*********************
	 Fields
	 *********************/
	/**
	 * Inserts fields of this question into the passed node element.
	 */
	@Override
	public void writeElementsTo(Ques ques) {
		super.writeElementsTo(ques);
		//TODO add elements.
	}

	//TODO new javadoc
	/**
	 * Inserts the fields for this question and those of its superclasses into
	 * the hashtable, so that variables known at run-time (e.g. random seed) can
	 * be incorporated into the fields for storage on disk
	 */
	@Override
	void writeFieldsTo(Hashtable t) {
		super.writeFieldsTo(t);

		if (attempts != null) {
			t.put("attempts", Util.intArrayToStringList(attempts));
		}

		if (showAnswer != null) {
			t.put("showAnswer", Util.booleanArrayToStringList(showAnswer));
		}

		if (exit != null) {
			t.put("exit", Util.intArrayToStringList(exit));
		}

		if (display != null) {
			t.put("display", Util.booleanArrayToStringList(display));
		}
	}

	//TODO return a copy of these?
	public int[] getAttempts() {
		return attempts;
	}

	public int getAttempt(int i) {
		return attempts[i];
	}

	public boolean[] getShowAnswer() {
		return showAnswer;
	}

	public boolean getShowAnswer(int i) {
		return showAnswer[i];
	}

	public int[] getExit() {
		return exit;
	}

	public int getExit(int i) {
		return exit[i];
	}

	public boolean[] getDisplay() {
		return display;
	}

	public boolean getDisplay(int i) {
		return display[i];
	}
}
