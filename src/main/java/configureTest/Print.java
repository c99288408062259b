/*
 * Renders a printable page for the answer sheet stored in the session under "sheet2print". init
 * fetches and casts that sheet, stopping with a message if it is absent, and run must follow to
 * build the page. run walks the sheet's questions in order and collects HTML rows in one buffer.
 * Each annotation is placed by its position code: 2 before the test, 0 before its question, 1
 * after it, 3 after the test. The buffer, along with assignment, instructor and timestamp values,
 * goes into cgi, and an EmptyFrame with the print stylesheet renders the printout template.
 */
package configureTest;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.ClassConf;
import gateway.Student;
import gateway.question.Question;
import gateway.question.Version;

import java.io.File;
import java.util.Date;

import skin.EmptyFrame;

/**
 * There must be an AnswerSheet in the session under the key "sheet2print".
 * Generates a printable HTML page of the assignment.
 */
public class Print extends ConfigureTest {

	private static final File PRINTOUT = new File(CONFIGURE_TEST,"printout.html");
	/**
	 * Set by init; run assumes it is non-null.
	 */
	private AnswerSheet sheet;

	public void init() {
		Object sheet2print = getSession().getAttribute("sheet2print");
		if (sheet2print == null) {
			die(MessageUtils.getMessage("Print.CouldNotPrintAssignment"));
		} else {
			sheet = (AnswerSheet)sheet2print;
		}
	}

	public void run() {
		Assignment asgn = sheet.getAssignment();
		ClassConf  cc   = this.getClassConf();
		// Holds the question rows; the first and last passes over the sheet add only annotations,
		// never rows.
		StringBuffer sb = new StringBuffer();
		int i;

		// annotations placed before the test
		for (i=0; i<sheet.getSize(); i++) {
			String annotation = sheet.getAnnotation(i);
			int    pos        = sheet.getAnnotationPosition(i);
			if (annotation != null && pos==2) {
				sb.append(annotation).append("<P>\n");
			}
		}

		for (i=0; i<sheet.getSize(); i++) {

			Question qu = sheet.getQuestion(i);
			Version  v  = sheet.getVersion(i);
			String   annotation = sheet.getAnnotation(i);
			int      pos        = sheet.getAnnotationPosition(i);
			String   points;
			// A weighting of exactly 1 uses the singular message; any other weighting, e.g. 3, is
			// passed as the argument of the plural one.
			if (sheet.getWeighting(i) == 1) {
				points = MessageUtils.getMessage("Print.Point");
			} else {
				points = MessageUtils.getMessage("Print.Points",new Object[]{sheet.getWeighting(i)});
			}

			sb.append("<TR>");

			sb.append("<TD VALIGN=\"top\">").
			   append("<BR><B>").
			   append(MessageUtils.getMessage("Print.Question")).
			   append(i+1).
			   append(": (").
			   append(points).
			   append(")</B><BR><BR>\n");

			// annotation placed before the question
			if (annotation != null && pos==0) {
				sb.append(annotation).append("<P>\n");
			}

			// initialize must succeed for this version before the question can be posed; otherwise
			// its incomplete message is printed in place of the question.
			if (qu.initialize(v)) {
				sb.append(qu.poseInStaticHtml(v));
			} else {
				sb.append(qu.getIncompleteMsg());
			}

			// annotation placed after the question
			if (annotation != null && pos==1) {
				sb.append("<P>\n").append(annotation);
			}

			sb.append("<BR><BR></TD></TR>\n");
			// Each question is followed by a fixed-height empty bordered block and a horizontal
			// rule.
			sb.append("<TR><TD><DIV style='height: 200; border-left: thin solid #000000;' /></TD></TR>\n");
			sb.append("<TR><TD><HR></TD></TR>\n");

		}

		// annotations placed after the test
		for (i=0; i<sheet.getSize(); i++) {
			String annotation = sheet.getAnnotation(i);
			int    pos        = sheet.getAnnotationPosition(i);
			if (annotation != null && pos==3) {
				sb.append("<P>\n").append(annotation);
			}
		}

		// The check is on the session attribute, but the student saved is the one held by the
		// sheet.
		if(getSession().getAttribute("student") != null){
			Student student = sheet.getStudent();
			student.save();
		}

		cgi.put("test table", sb.toString());
		cgi.put("testName", asgn.getName());
		cgi.put("testId", String.valueOf(asgn.getAssignmentClassId()));
		cgi.put("instructor name", cc.getClassDTO().getInstructor().getFullName());
		cgi.put("header text", asgn.getHeaderText());
		// Date and time are read from two separate Date instances and joined by " - ".
		cgi.put("date", SystemConf.getDate(new Date())+" - "+SystemConf.getTime(new Date()));

		EmptyFrame fr = new EmptyFrame(this);
		fr.addStyle(GatewayService.getServerURL() + "modules/skin/css/print.css");
		fr.setContent(PRINTOUT);
		fr.manage();
	}

}
