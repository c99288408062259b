/*
 * Builds a popup page of scores and feedback for the questions on the page given by the currPage
 * request property, but only when the assignment allows in-session grade reports. run takes the
 * answer sheet from the active test record, or from the student's current sheet if there is none.
 * For each question on that page it stores the submitted response on the sheet, then adds a
 * heading with the weighted score and the question's comment. The collected HTML goes into the cgi
 * map under "feedback", which must happen before manage renders immediateFeedback.html.
 */
package calveVex;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.system.SystemConf;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.PageManager;
import gateway.StudentGateway;
import gateway.question.Question;
import gateway.question.Version;
import gateway.response.Response;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Enumeration;

import skin.PopupFrame;

/**
 * Shows an in-session report of the scores and feedback for the questions on the current page.
 */
public class InSessionGradeReport extends StudentGateway {


	private static final File MAIN = new File(SystemConf.MODULES,
		"calveVex" + File.separator + "immediateFeedback.html");
	/**
	 * One formatter is shared by every instance, and DecimalFormat is not thread-safe, so its use
	 * is synchronized. It prints at most two fraction digits and drops trailing zeros.
	 */
	private static final DecimalFormat FMT = new DecimalFormat("0.##");

	@Override
	public void init() {
		super.init();
	}

	/**
	 * Show Grade results.
	 */
	@Override
	public void run() {
		AnswerSheet	sheet;

		if(active == null) {
			sheet = student.getCurrent();
		} else {
			sheet = active.getAnswerSheet();
		}

		PopupFrame fr = new PopupFrame(this);
		StringBuffer sb = new StringBuffer();

		sb.append("<hr>");

		if(sheet.getAssignment().isInSessionGradeReported()) {

			// A missing currPage falls back to page 0. A non-numeric value throws
			// NumberFormatException.
			int	currPage = Integer.parseInt(cgi.getProperty("currPage", "0"));
			PageManager pm = PageManager.getPageManager(sheet, 1, getHttpServletRequest());
			Enumeration<Integer> e = pm.getQuestionNumbers(currPage);

			while(e.hasMoreElements()) {
				int i = e.nextElement().intValue();

				// Mark the session as having given in-session feedback on this response.
				cgi.getSession().setAttribute("in-session-feedback", "true");

				Response r = getResponse(i, true);
				// The response is stored on the sheet first, and the grade, weighting and version
				// are read from the sheet after that.
				sheet.setResponse(i, r);
				Question q = sheet.getQuestion(i);
				double gr = sheet.getGrade(i);
				int w = sheet.getWeighting(i);
				Version v = sheet.getVersion(i);
				Assignment asgn = sheet.getAssignment();
				Assignment.FeedbackPolicy fb = asgn.getInSessionFeedbackPolicy();

				String quInHtml;
				// If the question cannot be initialized for this version, its incomplete message
				// replaces the feedback, but the score line is still printed.
				if(!q.initialize(v)) {
					quInHtml = q.getIncompleteMsg();
				} else {
					if(r != null)
						r.setHintPenalties(sheet.getHintPenalties(i));
					quInHtml = q.commentOnResponseInHtml(r, gr, v, fb);
				}
				sb.append( "<font size=\"+1\">" ).append( "<b>" ).append( getQuestionName(sheet.getAssignment().getMode(), q, i) ).append( ":</b> " );
				sb.append( "<i>" ).append( MessageUtils.getMessage( "InSessionGradeReport.Score" ) );
				String score;
				synchronized (FMT) {
					// For example, a grade of 0.75 with weighting 4 prints "3", and a grade of
					// 0.333 with weighting 1 prints "0.33".
					score = FMT.format( gr*w );
				}
				sb.append( score ).append("/").append(w);
				sb.append( "</i>" ).append( "</font><br>\n" );

				sb.append( "<DIV CLASS=\"questionstyle\">" ).append( quInHtml ).append( "</DIV>" );
				sb.append( "<hr>" );
				
				fr.addStyleString(q.getEnv("global.style", ""));
			}
		} else {
			sb.append(MessageUtils.getMessage("InSessionGradeReport.AssignmentNotAuthorized"));
		}
		
		fr.addButton("close", MessageUtils.getMessage("InSessionGradeReport.Button.Close.Label"), "closeWindow()",	
				 MessageUtils.getMessage("InSessionGradeReport.Button.Close.Comment"));		
		fr.setContent(MAIN);
		fr.setModuleTitle("InSessionGradeReport.ModuleTitle.InSessionFeedback");
		cgi.put("feedback", sb.toString());
		fr.manage();
	}

	/**
	 * Get the name of a question based on the assignment mode.
	 * @param assignmentMode
	 * @param question
	 * @param questionNumber
	 * @return
	 */
	protected String getQuestionName(Assignment.Mode assignmentMode, Question question, int questionNumber) {

		// Any mode other than instruction module gets a one-based label, so question index 0
		// becomes the message text followed by 1.
		if(assignmentMode != Assignment.Mode.INSTRUCTION_MODULE) {
			StringBuilder output = new StringBuilder(MessageUtils.getMessage("InSessionGradeReport.Question")).append(questionNumber+1);
			
			return  output.toString();
		}

		return question.getAvailableShortName();
		
	}
}
