package calveVex;

import com.tallezo.velrenor.session.Context;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.StudentGateway;

/**
 * Controller for the main test page.
 */
public class QuestionSheet extends quavoNo.QuestionSheet {

	/**
	 * Mark the page as unproctored before initializing it.
	 */
	@Override
	public void init() {
		// The unproctored mode is hidden before super.init() runs; "lastVersionID" is hidden after
		// it.
		hide("assignment_mode", Assignment.Mode.UNPROCTORED.getName());
		super.init();
		hide("lastVersionID");
	}

	/**
	 * Authorize grading and run the grader.
	 */
	@Override
	protected void requestGrade() {
		Context ctx = Context.getContext(cgi.getSession());		
		// Grading permission must be recorded before the grader runs.
		student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING, ctx.getUser(), testId);
		//Generate a version for every question before grading.
		AnswerSheet sheet = active.getAnswerSheet();
		// Versions are generated for every question, including unvisited ones, so the whole sheet
		// can be graded.
		for (int i = 0; i < sheet.getSize(); i++) {
			sheet.generateVersion(i);
		}

		run(Grader.class);
	}

	/**
	 * Allow grading once the test has expired.
	 */
	@Override
	public boolean expired() {
		// On expiry, grading is authorized and saved so the expired test can still be graded.
		if (super.expired()) {
			Context ctx = Context.getContext(cgi.getSession());		
			student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING, ctx.getUser(), testId);
			student.save();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected String getGradingModuleName() {
		return Grader.class.getName();
	}
	
}
