package calveVex;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.StudentAssignmentPermissionsDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.ws.util.WsUtils;

import gateway.Assignment;
import gateway.BrokenAssignmentContentException;
import gateway.Student;
import gateway.StudentGateway;
import gateway.TestLogger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import skin.Frame;
import skin.PlainFrame;

/**
 * The login controller for unproctored tests.
 */
public class Login extends quavoNo.Login {

	private static final File HOME = new File (SystemConf.MODULES, "calveVex");
	private static final File PRINTABLE = new File(HOME, "printable.html");

	/**
	 * Grade an unproctored test in a separate window.
	 */
	@Override
	protected void gradeTestRequested () {
		Context ctx = Context.getContext(cgi.getSession());		
		// Grading permission is recorded before the grader frame is delivered.
		student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING, ctx.getUser(), testId);
		deliverAssignmentFrame(Grader.class);
	}

	/**
	 * Make a new test only if it is allowed.
	 */
	@Override
	protected void newTestRequested () {
		Assignment asgn = getAssignment();
		// Order of checks: an assignment that is not current always stops here. ALLOW_NEW_TEST or
		// ALLOW_START_AND_GRADE starts a test. Otherwise the student is redirected only if the
		// assignment does not accept them or they hold ALLOW_NOTHING.
		if (!isCurrent(asgn, student)) {
			die(getWhenCurrentMessage(asgn, student));
		} else if (student.isAllowed(StudentGateway.AUTHORIZATION_TYPE.ALLOW_NEW_TEST, asgn)) {
			newTest();
		} else
			if (student.isAllowed(StudentGateway.AUTHORIZATION_TYPE.ALLOW_START_AND_GRADE, asgn)) {
				newTest();
			} else {
			if(!asgn.accepts(student) || student.isAllowed(StudentGateway.AUTHORIZATION_TYPE.ALLOW_NOTHING, asgn)) {
				retrictedAssignmentRedirect();
			}  else {
				newTest();
			}
		}
	}

	/**
	 * Make a new assignment.
	 */
	@Override
	protected void newTest () {
		configureNewTest();
		// Printable assignments go to the print page instead of the question sheet.
		if (getAssignment().isPrintable()) {
			deliverPrintable();
		} else {
			deliverTest();
		}
	}
	
	/**
	 * Abstracted out from {@link #newTest()} so that subclasses can override.
	 */
	protected void deliverTest() {
		deliverAssignmentFrame(QuestionSheet.class);
	}
	
	/**
	 * Make a new test.
	 */
	@Override
	protected void configureNewTest () {
		Assignment asgn = getAssignment();
		/*
		 * Targeted assignments and assignments that reuse algorithmic variables
		 * continue from the last taken test, if there is one.
		 */
		if(asgn.isTargeted() || asgn.isReuseAlgorithmicVariables()) {
			//Get the Id of the last taken assignment.
			Student.TestRecord last = null;
			Student.TestRecord[] tests = student.getTests(asgn);
			boolean delayedFeedback = false;
			// Feedback counts as delayed when the policy is delayed and there is either no
			// restrict date or the current time is still before it.
			if(asgn.getFeedbackPolicy().isDelayedFeedback()) {
				if (asgn.hasEffectiveRestrictFeedbackDate()) {
					delayedFeedback = (new Date()).before(asgn.getEffectiveRestrictFeedbackDate());
				} else {
					delayedFeedback = true;
				}
			}
			// tests[0] is taken as the last test. An empty array means there is no previous test,
			// and a fresh one is created below.
			last = ( tests.length > 0? tests[0] : null );

			/*
			 * If feedback is delayed or the assignment is targeted we do not
			 * want to load any state when taking the test.
			 */
			if (!delayedFeedback && !asgn.isTargeted()) {
				if (last != null) {
					cgi.put("lastVersionID", String.valueOf(last.getId()));
				}
			} 
			if(last == null) {
				cgi.put("newTest", "new");
				/*
				 * Create a new assignment to take.
				 */
				// Retrieve any external data answers - and remove them from the tracking table
				String externalData = WsUtils.getAndDropAssignmentLauncherBean(getHttpServletRequest(), getClassConf().getClassId(), asgn.getAssignmentClassId()).getExternalData();
				try {
					active = student.getNewActive(testId, asgn, externalData);
				} catch (BrokenAssignmentContentException e) {
					e.printStackTrace();
					die(MessageUtils.getMessage("Student.Error.BrokenAssignment.QuestionSelection", new Object[]{asgn.getName()}));
				}
			} else {
				cgi.put("newTest", "retake");
				// A targeted retake is rejected while the last test is not fully graded.
				if(asgn.isTargeted() && !last.isFullyGraded()) {
					die(MessageUtils.getMessage("msg.Assignment.Targeted.Reject", new Object[]{asgn.getName()}));
				}
				/*
				 * A retake reuses the last test record with a new start time.
				 */
				active = student.new ActiveTestRecord(last, new Date());
				active.setStart(new Date());
				if(asgn.isTimeLimited()) {
					// The time limit is in minutes. For example, 90 gives 90 × 60000 = 5,400,000
					// ms after now.
					active.setExpiry(new Date(System.currentTimeMillis() + (60000*asgn.getTimeLimit())));
				} else {
					// we must set the expiry to null to make up for the fact that the active record used for a retake is reused
					active.setExpiry(null);
				}
				cgi.put("noLoad", "true");
			}
		} else {
			String externalData = WsUtils.getAndDropAssignmentLauncherBean(getHttpServletRequest(), getClassConf().getClassId(), asgn.getAssignmentClassId()).getExternalData();
			try {
				active = student.getNewActive(testId, asgn, externalData);
			} catch (BrokenAssignmentContentException e) {
				e.printStackTrace();
				die(MessageUtils.getMessage("Student.Error.BrokenAssignment.QuestionSelection", new Object[]{asgn.getName()}));
			}
		}
		
		// A start-and-grade permission becomes ALLOW_GRADING, credited to the user who authorized
		// it. Any other permission is reset to ALLOW_UNSET.
		if(student.isAllowed(StudentGateway.AUTHORIZATION_TYPE.ALLOW_START_AND_GRADE, testId)) {
			UserDTO udto = Context.getContext(cgi.getSession()).getUser();
			StudentAssignmentPermissionsDTO spdto = null;
			try {
				spdto = ServiceFactory.assignmentPermissionService().findByStudentAndAssignment(udto.getId(), asgn.getContentId(), asgn.getAssignmentClass().getClassId());
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
			UserDTO authorizingUser = (spdto != null ? spdto.getAuthorizingUserDTO() : null);
			student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING, asgn, authorizingUser);
		} else {
			student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_UNSET, asgn, null);
		}
				
		// The student is saved only after the active record and permissions are set, so both
		// persist together.
		active.setRemote(getRemote());
		student.save();
		TestLogger.logStart(getClassName(), testName, student, "unproctored");

		// Every new or retaken test opens on the first page.
		cgi.put("currPage", "0");
	}

	/**
	 * Re-enter an existing assignment.
	 */
	@Override
	protected void reEnter(boolean restart) {
		// A student holding ALLOW_NOTHING is redirected before any re-entry configuration runs.
		if(student.isAllowed(StudentGateway.AUTHORIZATION_TYPE.ALLOW_NOTHING, testId)) {
			retrictedAssignmentRedirect();
			return;
		}
		configureForReEntry(false);
		Assignment asgn = getAssignment(student);
		if (!isCurrent(asgn, student)) {
			die(getWhenCurrentMessage(asgn, student));
		} else if (getAssignment(student).isPrintable()) {
			deliverPrintable();
		} else {
			deliverTest();
		}
	}

	/**
	 * Grade the active test sheet and store it.
	 */
	protected void gradeActiveSheet () {
		//Can't grade a restricted unproctored assignment.
		if(student.isAllowed(StudentGateway.AUTHORIZATION_TYPE.ALLOW_NOTHING, testId)) {
			retrictedAssignmentRedirect();
			return;
		}
		active.grade();
		// After grading the permission becomes ALLOW_NOTHING, so later reEnter or gradeActiveSheet
		// calls for this test redirect instead.
		student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_NOTHING, active.getAnswerSheet().getAssignment(), null);
		long testID = active.record();
		// A record id of 0 means the graded test was not saved.
		if (testID == 0) {
			die(MessageUtils.getMessage("Login.ErrorSavingActiveTest"));
		}
        hide("test", String.valueOf(testID));
        try {
        	gradeQuavoNo.Login.sendEmailNotification(student, testId);
        } catch (IOException e) {
        	// A failed instructor email is only reported; the recorded grade stands.
        	popup(MessageUtils.getMessage("Login.UnableToEmailGradeToInstructor"));
        }
	}

	/**
	 * Re-enter an existing assignment.
	 */
	@Override
	protected void reEntryRequested() {
		reEnter(true);
	}

	/**
	 * Print the test questions.
	 */
	private void deliverPrintable() {
		Frame fr = new PlainFrame(this);
	    // The print page submits to the Print controller.
	    fr.setAction(Print.class.getName());
	    fr.setModuleTitle(MessageUtils.getMessage("Login.ModuleTitle.PrintAssignment"));
	    fr.addButton("cancel", MessageUtils.getMessage("Login.Button.ReturnToClassHomepage.Label"), "closeWindow();", MessageUtils.getMessage("Login.Button.ReturnToClassHomepage.Comment"));
	    fr.setContent(PRINTABLE);
	    fr.manage();
	}
}
