/*
 * Builds the HTML fragments of a student's record view: a summary of finished assignments by mode
 * with the status of any assignment in progress, a table of personal data, a per-question score
 * table for an answer sheet, and the full feedback for each question. All of these are static and
 * return strings for the caller to place in a page. They share three helpers: getTime turns a
 * minute count into a days, hours and minutes phrase, escapeHtml escapes student-supplied text,
 * and present formats scores. The module's run method hands control to the Login step.
 */
package viewRecord;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.system.SystemConf;

import edu15.Properties;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.Student;
import gateway.question.Question;
import gateway.question.Version;
import gateway.response.Response;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Summary information about the assignments taken by the current student.
 */
public class ViewRecord extends TestResultLister {

	/** The directory in which this module is stored. */
	public static final File VIEW_RECORD = new File(SystemConf.MODULES, "viewRecord");

	public ViewRecord() {
	}

	/**
	 * Returns the summary part of the record page. The first part counts the tests passed in by
	 * mode, or gives a no-scores message when the student has no last test. The second part
	 * describes the active record for testId, including its remote host, the time since its last
	 * action and its expiry. Each element of tests must be a Student.TestRecord, because the cast
	 * throws otherwise.
	 */
	public static String displayActiveTestResults(Student theStudent, long testId, Vector tests) {

		StringBuffer d = new StringBuffer();

		// Summary of tests taken overall
		if(theStudent.getLastTest() != null) {
			// The date and the time of the last test are passed as separate arguments, to fill the
			// placeholders of the localized message.
			d.append(MessageUtils.getMessage("ViewRecord.ViewRecord.MostRecentAttempt",
						new Object[] {
							SystemConf.getDate(theStudent.getLastTest()),
							SystemConf.getTime(theStudent.getLastTest())
						}) + " \n");

			// Figure out how many tests of each type have been taken.
			int proctored = 0;
			int unproctored = 0;
			int mastery = 0;
			int brisaRa = 0;
			// Only records whose edited stamp is null are counted, so records with an edit are
			// left out of every count.
			for(int i = 0; i < tests.size(); i++) {
				Student.TestRecord tr = (Student.TestRecord) tests.get(i);
				if(tr.getEdited() == null) {
					if(tr.getMode() == Assignment.Mode.PROCTORED)
						proctored++;
					else if(tr.getMode() == Assignment.Mode.UNPROCTORED)
						unproctored++;
					else if(tr.getMode() == Assignment.Mode.MASTERY)
						mastery++;
					else if(tr.getMode() == Assignment.Mode.INSTRUCTION_MODULE)
						brisaRa++;
				}
			}

			// Display them
			StringBuffer sb = new StringBuffer();
			// previousField decides whether a count is joined with ", " or a single space, so the
			// first count shown gets no leading comma. A mode with a count of zero adds nothing.
			boolean previousField = false;
			if(proctored > 0) {
				sb.append(proctored + MessageUtils.getMessage("ViewRecord.ViewRecord.ProctoredTests"));
				previousField = true;
			}
			if(unproctored > 0) {
				sb.append((previousField ? ", " : " ") + unproctored + MessageUtils.getMessage("ViewRecord.ViewRecord.HomeworkAssignments"));
				previousField = true;
			}
			if(mastery > 0)
				sb.append((previousField ? ", " : " ") + mastery + MessageUtils.getMessage("ViewRecord.ViewRecord.MasteryAssignments"));
			// The prefix is inserted at the start only after all the counts are known, since which
			// counts appear depends on the loop above.
			if(sb != null)
				sb.insert(0, MessageUtils.getMessage("ViewRecord.ViewRecord.TakenTotalOf"));
			d.append(sb + ". \n\n");
		} else {
			d.append(MessageUtils.getMessage("ViewRecord.ViewRecord.NoScoresRecorded"));
		}

		// Display status of assignment in progress
		Student.ActiveTestRecord active = theStudent.getActive(testId);
		if(active != null) {
			String remote;
			try {
				// If the remote address cannot be resolved, a localized unknown-host text is shown
				// instead, and the rest of the status is still built.
				remote = active.getRemote().getHostAddress();
			} catch (UnknownHostException e) {
				remote = MessageUtils.getMessage("ViewRecord.ViewRecord.UnknownHost");
			}
			d.append("<p><i>" + MessageUtils.getMessage("ViewRecord.ViewRecord.CurrentlyHaveActiveAssignment",
						new Object[] {
							active.getMode().toString().toLowerCase(),
							active.getAssignmentClassName(),
							remote
						}) + "</i>\n");

			// Display how long ago the student last answered a question.
			if(active.getLastAction() == null) {
				d.append(MessageUtils.getMessage("ViewRecord.ViewRecord.HaventAnsweredAnyQuestions") + " \n");
			} else {
				// Whole minutes since the last action, truncated. For example, 150000 ms is 2
				// minutes, which getTime renders as a minutes phrase.
				long minutes = (System.currentTimeMillis() - active.getLastAction().getTime()) / 60000;
				d.append(MessageUtils.getMessage("ViewRecord.ViewRecord.LastAnsweredQuestion",
							new Object[] { getTime((int) minutes) }));
			}

			// Display the expiry status of the assignment in progress, if applicable.
			if(active.getExpiry() != null) {
				// Integer division truncates toward zero, so hours and minutes share the sign of
				// untilExpiry. For example, 5400000 ms gives 1 hour and 30 minutes. A value of
				// -5400000 gives hours -1 and minutes -90 - (-60) = -30, and the expired branch
				// negates both for display.
				long untilExpiry = active.getExpiry().getTime() - System.currentTimeMillis();
				int hours = (int) (untilExpiry / 3600000);
				int minutes = (int) (untilExpiry / 60000 - hours * 60);
				// Zero or less counts as expired, so an assignment at exactly its expiry time is
				// reported as expired 0 hours, 0 minutes ago.
				if(untilExpiry > 0) {
					d.append(
							MessageUtils.getMessage("ViewRecord.ViewRecord.CurrentAssignmentWillExpireIn") +
							hours +
							(hours == 1 ? (MessageUtils.getMessage("ViewRecord.ViewRecord.Hour") + ", ") : (MessageUtils.getMessage("ViewRecord.ViewRecord.Hours") + ", ")) +
							minutes +
							(minutes == 1 ? (MessageUtils.getMessage("ViewRecord.ViewRecord.Minute") + "<br>\n") : (MessageUtils.getMessage("ViewRecord.ViewRecord.Minutes") + ".<br>\n"))
							);
				} else {
					d.append(
							MessageUtils.getMessage("ViewRecord.ViewRecord.AssignmentExpired") +
							(-hours) +
							(hours == -1 ? (MessageUtils.getMessage("ViewRecord.ViewRecord.Hour") + ", ") : (MessageUtils.getMessage("ViewRecord.ViewRecord.Hours") + ", ")) +
							(-minutes) +
							(minutes == -1 ? MessageUtils.getMessage("ViewRecord.ViewRecord.Minute") : MessageUtils.getMessage("ViewRecord.ViewRecord.Minutes")) +
							MessageUtils.getMessage("ViewRecord.ViewRecord.Ago") + ".<br>\n"
							);
				}
			}
		} else {
			d.append(MessageUtils.getMessage("ViewRecord.ViewRecord.CurrentlyNoActiveAssignment"));
		}
		return(d.toString());
	}

	/**
	 * Display the student's personal data as an HTML table.
	 * @param theStudent Student record which contains all personal data
	 * @param className class name for course
	 */
	public static String displayPersonalData(Student theStudent, String className) {
		// Returns a two-column table of labelled rows. The name, login, student ID and email pass
		// through escapeHtml before being written. The class name is written as given.
		StringBuffer sb = new StringBuffer();

		sb.append("\n<TABLE>\n");
		sb.append("<TR><TD NOWRAP ALIGN=\"RIGHT\"><b>").append(MessageUtils.getMessage("ViewRecord.ViewRecord.Name")).append("</b></TD><TD NOWRAP><I>").append(escapeHtml(theStudent.getFullName())).append("</I></TD></TR>\n");
		sb.append("<TR><TD NOWRAP ALIGN=\"RIGHT\"><b>").append(MessageUtils.getMessage("ViewRecord.ViewRecord.Login")).append("</b></TD><TD NOWRAP><I>").append(escapeHtml(theStudent.getLogin())).append("</I></TD></TR>\n");
		
		// The student ID row is left out whenever Properties.BB_ENABLED is set.
		if (!Properties.BB_ENABLED) {
			sb.append("<TR><TD NOWRAP ALIGN=\"RIGHT\"><b>").append(MessageUtils.getMessage("ViewRecord.ViewRecord.StudentID")).append("</b></TD><TD NOWRAP><I>").append(escapeHtml(theStudent.getSID())).append("</I></TD></TR>\n");
		}
		
		sb.append("<TR><TD NOWRAP ALIGN=\"RIGHT\"><b>").append(MessageUtils.getMessage("ViewRecord.ViewRecord.Class")).append("</b></TD><TD NOWRAP><I>").append(className).append("</I></TD></TR>\n");

		// The email row, with its mailto link, is added only for a non-empty address. The escaped
		// address is used both in the link and as its text.
		if (!theStudent.getEmail().equals("")) {
			sb
					.append("<TR><TD NOWRAP ALIGN=\"RIGHT\"><b>")
					.append(MessageUtils.getMessage("ViewRecord.ViewRecord.Email"))
					.append("</b></TD><TD NOWRAP><I>");
			sb.append("<A HREF=\"mailto:").append(escapeHtml(theStudent.getEmail())).append("\">");
			sb.append(escapeHtml(theStudent.getEmail())).append("</A>");
			sb.append("</I></TD></TR>\n");
		}

		sb.append("</TABLE>\n");

		return sb.toString();
	}

	/** Display the scores of the given answer sheet in summary. */
	public static String displayTestDetails(AnswerSheet sh) {
		// Each question's earned points are its grade times its weighting. For example, a grade of
		// 0.5 with weighting 4 earns 2. The totals accumulate in the same pass that writes the
		// rows.
		StringBuffer sb = new StringBuffer();
		double totalScore = 0.0;
		int totalAvail = 0;

		sb.append("\n\n<TABLE CELLSPACING=\"0\" BORDER=\"0\" CELLPADDING=\"5\" ALIGN=\"CENTER\" WIDTH=\"75%\">\n");
		sb.append("<TR VALIGN=\"top\" BGCOLOR=\"#cccccc\"><TH>" + MessageUtils.getMessage("ViewRecord.ViewRecord.Question") + "</TH><TH>" + MessageUtils.getMessage("ViewRecord.ViewRecord.PointsEarned") + "</TH><TH>" + MessageUtils.getMessage("ViewRecord.ViewRecord.PointsAvailable") + "</TH></TR>");
		for (int k = 0; k < sh.getSize(); k++) {
			double score = sh.getGrade(k) * sh.getWeighting(k);
			totalScore += score;
			totalAvail += sh.getWeighting(k);
			sb.append("<TR ALIGN=\"center\">\n");
			// The link passes the zero-based index k to the page's viewDetails script, while the
			// label shows k + 1.
			sb.append("<TD ALIGN=\"right\"><A HREF=\"javascript: viewDetails(").append(k).append(");\">").append(MessageUtils.getMessage("ViewRecord.ViewRecord.TheQuestion")).append(k + 1).append("</A></TD>\n");
			sb.append("<TD>").append(present((float) score)).append("</TD>\n");
			sb.append("<TD>").append(sh.getWeighting(k)).append("</TD>\n");
			sb.append("</TR>\n");
		}

		sb.append("<TR ALIGN=\"center\" BGCOLOR=\"#EEEEEE\"><TD ALIGN=\"right\"><B>" + MessageUtils.getMessage("ViewRecord.ViewRecord.Total") + "</B></TD><TD>").append(present((float) totalScore)).append("</TD><TD>").append(totalAvail).append("</TD></TR>");
		sb.append("</TABLE>\n\n");

		return sb.toString();
	}

	/**
	 * Displays the details of all questions in a student's answer sheet.
	 */
	public static String displayAllQuestionDetails(AnswerSheet sh) {
		// Concatenates displayQuestionDetails for each index from 0 up to the sheet size, in
		// order.
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < sh.getSize(); i++) {
			all.append(displayQuestionDetails(i, sh));
		}
		return all.toString();
	}

	/**
	 * Displays the details of a specific question in a student's test.
	 */
	public static String displayQuestionDetails(int k, AnswerSheet sh) {
		// Returns a header with the question number and its score, then the question's HTML
		// feedback on the response and any comment. The comment is appended as stored, without
		// escaping.
		StringBuffer details = new StringBuffer();

		details.append("<font size=\"+1\">");
		details.append("<b>" + MessageUtils.getMessage("ViewRecord.ViewRecord.TheQuestion"));
        details.append(k + 1);
		details.append(":</b> ").append(MessageUtils.getMessage("ViewRecord.ViewRecord.Score")).append(present((float) (sh.getGrade(k) * sh.getWeighting(k)))).append("/").append(sh.getWeighting(k)).append("</i>");
		details.append("</font><br>\n");

		// If the question can't be initialized for this version, include its
		// explanatory message before the response.
		Question qu = sh.getQuestion(k);
		Version v = sh.getVersion(k);
		// initialize prepares the question for this version. When it fails, the question's
		// incomplete-message is added before the feedback, and the feedback is still generated.
		if (!qu.initialize(v)) {
			details.append("<DIV CLASS=\"questionstyle\">").append(qu.getIncompleteMsg()).append("</DIV>");
		}
		// Carry the hint penalties over to the response before commenting on it.
		Response resp = sh.getResponse(k);
		if (resp != null) {
			// The hint penalties must be on the response before commentOnResponseInHtml runs. A
			// null response skips this step and is still passed on to the feedback call.
			resp.setHintPenalties(sh.getHintPenalties(k));
		}
		details.append("<DIV CLASS=\"questionstyle\">").append(
				qu.commentOnResponseInHtml(resp, sh.getGrade(k),
						v, sh.getFeedbackPolicy(), String.valueOf(k)))
				.append("</DIV>");
		if (sh.getComment(k) != null) {
			details.append("<br><br><b>" + MessageUtils.getMessage("ViewRecord.ViewRecord.Comments") + "</b><br>");
			details.append(sh.getComment(k));
		}
		details.append("<p><hr><p>\n\n");

		return details.toString();
	}

	/** Display the scores of the given test record in summary. */
	public static String displayTestDetails(Student.TestRecord testData) {
		// Delegates to the answer-sheet overload using the record's sheet.
		return displayTestDetails(testData.getAnswerSheet());
	}

	/**
	 * Returns the amount of time in days, hours and minutes.
	 */
	public static String getTime(int minutes) {

		// Splits minutes into days, hours and minutes, and lists only the non-zero parts,
		// separated by ", ". For example, 1505 gives 25 hours and 5 minutes, then 1 day and 1
		// hour, so all three parts appear. A value of 120 shows only the 2 hours. A value of 0
		// shows "0" with the plural minutes text, because nothing else was written. Days and hours
		// take the singular text only at exactly 1.
		int days = 0;
		int hours = 0;
		StringBuffer sb = new StringBuffer();
		boolean previousField = false;

		if (minutes > 59) {
			hours = minutes / 60;
			minutes = minutes % 60;
		}
		if (hours > 23) {
			days = hours / 24;
			hours = hours % 24;
		}
		if (days > 0) {
			sb.append(days);
			sb.append(days > 1 ? MessageUtils.getMessage("ViewRecord.ViewRecord.Days") : MessageUtils.getMessage("ViewRecord.ViewRecord.Day"));
			previousField = true;
		}
		if (hours > 0) {
			if (previousField) {
				sb.append(", ");
			}
			sb.append(hours);
			sb.append(hours > 1 ? MessageUtils.getMessage("ViewRecord.ViewRecord.Hours") : MessageUtils.getMessage("ViewRecord.ViewRecord.Hour"));
			previousField = true;
		}
		if (minutes > 0 || !previousField) {
			if (previousField) {
				sb.append(", ");
			}
			sb.append(minutes);
			sb.append(minutes != 1 ? MessageUtils.getMessage("ViewRecord.ViewRecord.Minutes") : MessageUtils.getMessage("ViewRecord.ViewRecord.Minute"));
		}

		return sb.toString();
	}

	// *** Helpers:
	private static String escapeHtml(Object value) {
		// String.valueOf makes a null value print as "null". Five characters are replaced by
		// entities, and every other character is copied unchanged.
		String s = String.valueOf(value);
		StringBuffer out = new StringBuffer(s.length());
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

	private static String present(float x) {
		// Whole values print without decimals, so 2.0 becomes "2". Other values are truncated, not
		// rounded, to two decimals: 2.456 gives (int) 245.6 = 245, then 245 / 100. = 2.45.
		int k = (int) x;
		return k == x ? ("" + k) : ("" + ((int) (x * 100)) / 100.);
	}

	/** Runs this module, starting from {@link Login}. */
	public void run() {
		// Starts the module at the Login step, through the run(Class) overload that takes a
		// starting class.
		run(Login.class);
	}

}
