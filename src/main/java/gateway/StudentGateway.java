package gateway;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.mail.mailsender.IMailSender;
import com.tallezo.velrenor.mail.mailsender.MailSenderFactory;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentClassDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.HintDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.qbeditor.mathml.MathRenderer;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.session.auth.IpRangeFilter;
import com.tallezo.velrenor.utilities.hints.HintBean;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import quavoNo.Login;
import quavoNo.authorize.Authorize;

import server.cgi.ExitCgiSignal;
import server.cgi.JavaCGI;

import skin.AssignmentFrame;
import skin.PopupFrame;
import skin.QuestionFrame;

/**
 * Gateway for a student working on one assignment, identified by testId. It settles which student
 * object, class configuration and active test record each request uses before any action runs.
 */
public class StudentGateway extends Gateway {

	protected static Log log = LogFactory.getLog(StudentGateway.class);

	private ClassConf assignmentClassConf;
	protected static final File TEST = new File(SystemConf.MODULES, "test");
	protected static final File SYNTAX_REPORT = new File(TEST, "syntaxReport.html");
	protected static final File REPORT_TASK_SWITCH = new File(TEST, "reportTaskSwitch.html");
	protected static final File CLOSE_AND_REFOCUS  = new File(TEST, "closeAndRefocus.html");
	
	public static final String NEXT_ACTION = "next";
	public static final String PREV_ACTION = "back";
	public static final String GRADE_ACTION = "grade";
	public static final String QUIT_SAVE_ACTION = "quit_save";
	public static final String REFRESH_ACTION = "refresh";
	public static final String REPORT_TASK_SWITCH_ACTION = "reporttaskswitch";
	public static final String GOTO_ACTION = "goto";
	public static final String CONFIRMED_GRADE_REQUEST_ACTION = "really-grade";
	public static final String TEST_DETAILS_ACTION = "viewdetails";
	public static final String VIEW_GRADE_ACTION = "viewgrade";
	public static final String SHOW_QUESTION_ACTION = "showQuestion";
	public static final String SHOW_ALL_QUESTIONS_ACTION = "showAllQuestions";

	public static final String TRY_AGAIN_ACTION = "try_again";
	public static final String TRY_ANOTHER_ACTION = "try_another";

	//Hint and Solution actions
	public static final String HINT_ACTION = "hint";
	public static final String SOLUTION_ACTION = "solution";
	
	protected static final String FINISH_SESSION_ACTION = "finishsession";

	public static final String QUIT_SAVE_MASTERY_ACTION = "quit_save_mastery";

	public static final String ASSIGNMENT_MODE = "assignment_mode";
	
	// this strects the meaning of this variable - it points to an active test
	// record, not necessarily to a current one, is what its name says.
	protected Student.ActiveTestRecord active;
	protected Student student;
	private Assignment theAssignment;
	
	protected PageManager pm;

	public StudentGateway() {
		super();
	}

	@Override
	public void init() {
		super.init();
	
		UserDTO user = this.getUser();
		
		Object obj = getSession().getAttribute("student");
		
		if(obj != null ){
			this.student = (Student)obj;
			ClassDTO activeClass = this.getContext().getClassDTO();
			// Reuse the student cached in the session only while its active class equals the
			// context's class. Otherwise, or when no class is in the context, load the student
			// again for this assignment's class.
			if(activeClass == null || student.getActiveClass().getClassDTO().compareTo(activeClass) != 0){
				
				if (getClassConf() != null) {
					this.student = getClassConf().getStudent(user);
				}
			}
		}else if (getClassConf() != null) {
			this.student = getClassConf().getStudent(user);
		}
		
		// Stored back every time, so the next request reuses whichever student object was chosen
		// here.
		getSession().setAttribute("student", this.student);
		
		String assignmentMode = this.cgi.getRequest().getParameter(ASSIGNMENT_MODE);
		if (assignmentMode == null) {
			assignmentMode = this.getHiddenProperty(ASSIGNMENT_MODE);
		}

		// Null when the assignment class record cannot be found or the lookup failed. In that case
		// the error page is forwarded and no active record or hidden fields are set.
		if (getClassConf() == null) {
			// fall dead: the session is defunct and should be abandoned by the student.
			// This happens when the instructor has deleted the assignment from the database and student refreshes the page.
			this.cgi.setAttribute("errorMessage", "Maple T.A. assignment you are working with, has been deleted by another user. Please close this window, refresh Class Homepage and start from there.");
			this.cgi.setAttribute("errorScript", "window.close()");
			this.cgi.setAttribute("errorLabel", "Close this window.");
			try{
				this.cgi.getRequestDispatcher("/errorMessage.jsp").forward(cgi.getRequest(), cgi.getResponse());
			}catch(ServletException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}else{
		
			// Practice and Tutorial mode should always be allowed to be arriving from a test assignment different
			// from the one student is currently working at.
			if (Assignment.Mode.PRACTICE.getName().equals(assignmentMode) || Assignment.Mode.TUTORIAL.getName().equals(assignmentMode)) {
				// Practice and tutorial mode ignore any test in progress, so no active record is
				// attached.
				this.active = null;
			} else {
				this.active = student.getActive(testId, true);
			}
	
			/**
			* When the student is returning to the middle of a test, then
			* the test id is not sufficient. Maybe this student after
			* finishing the test is working on another one, which started 
			* already. The current test record id is recorded in the answer 
			* sheet.  We use it to determine the assignment this student is
			* working at:
			*/
			if (this.active != null) {
				AnswerSheet sheet = this.active.getAnswerSheet();
				if (sheet == null) {
					String msg = MessageUtils.getMessage("StudentGateway.Error.MissingAssignment", new Object[] {this.active.getAssignmentClassName(), student.getLogin()});
					throw new RuntimeException(msg);
				}
				Assignment assignment = sheet.getAssignment();
				Assignment activeAssignment = assignment;
				if (assignment == null) {
					TestRecordDTO testRecordDTO = this.active.getTestRecordDTO();
					String assignmentName = MessageUtils.getMessage("StudentGateway.Name.UnknownAssignment");
					if (testRecordDTO != null && testRecordDTO.getAssignment() != null) {
						assignmentName = testRecordDTO.getAssignment().getName(); 
					}
					String classname = MessageUtils.getMessage("StudentGateway.Name.UnknownClass");
					if (testRecordDTO != null && testRecordDTO.getClassDTO() != null) {
						classname = this.active.getTestRecordDTO().getClassDTO().getName();
					}

					String msg = MessageUtils.getMessage("StudentGateway.Error.MissingAssignmentContent", new Object[] {assignmentName, classname, student.getLogin()});
					throw new RuntimeException(msg);
					
				}
	
				// The answer sheet's assignment is no longer in its class. The record is treated
				// as not in progress, and cleanup waits for the next opening.
				if (!assignment.getClassConf().containsAssignment(assignment)) {
					// The instructor deleted the assignment but did not update the database,
					// so there is still a test record left with the ID of the deleted assignment.
					// In this case the student is treated as if he were not in the middle of the test.
					// Next time he opens the assignment the whole clean-up will be done.
					this.active = null;
				} 
				// Student in the middle of a test is requesting access to a different assignment:
				else if(assignment.getAssignmentClassId() != testId) {
					// The active record is kept unless the newly requested assignment is practice
					// or tutorial. In that case the student is detached for this request only.
					Assignment asgn = student.getActiveClass().getAssignmentByAssignmentClassId(testId);
					activeAssignment = asgn;
					// Student in the middle of a test is requesting access to a practice or 
					// tutorial assignment: this is exactly what we do allow, so we re-set
					// the student's current active test record to null, making student
					// temporary detached from the test he is currently in the middle of.
					if (asgn.getMode() == Assignment.Mode.PRACTICE 
						|| asgn.getMode() == Assignment.Mode.TUTORIAL) 
					{
						this.active = null;
					}
				}
	
				// This checks the requested assignment when it differs from the one on the answer
				// sheet, and the answer sheet's own assignment otherwise.
				if(activeAssignment.isUseLockdown()){
					//lockdown is required
					cgi.put("lockdownRequired", "true");
				}
			}
	
			hide("className", getClassConf().getClassName());
			hide("testName");
			hide("testId", false);
			hide("inAssignment", "true");
	
			/**
			 * This is the last place in the student/assignment gateway, where we'd like
			 * to be free from showing any edit profile info, etc.
			 * 
			 * Add all yours here.
			 */
			cgi.put("hideMyProfile", "true");
		}
	}

	/**
	 * Returns null both when the record is missing and when the lookup throws. Each call builds a
	 * new ClassConf.
	 */
	public static ClassConf getClassConfByAssignmentClassId(long assignmentClassId){
		AssignmentClassDTO assignmentClass = null;
		
			try {
				assignmentClass = ServiceFactory.assignmentClassService().findByID(assignmentClassId);
				
			} catch (ServiceProviderException e) {
				e.printStackTrace();
				return null;
			}
		
		if(assignmentClass == null) return null;
		
		ClassDTO classObject = assignmentClass.getClassDTO();
		
		return new ClassConf(classObject);
	}
	
	@Override
	public ClassConf getClassConf() {
		
		// Cached per gateway instance. A null result is not cached, so a failed lookup is retried
		// on every call.
		if(this.assignmentClassConf == null){
			this.assignmentClassConf = getClassConfByAssignmentClassId(testId);
		}
		
		return this.assignmentClassConf;
	}

	public void run() {}

	/**
	 * Determines which version of the assignment this student should see.
	 * 
	 * @param student
	 *            Student whose version of assignment we want.
	 * @return The revision of the assignment assigned to some student - active
	 *         one, or generic one.
	 */
	public Assignment getAssignment(Student student) {
		// A test in progress wins. Its answer sheet holds the assignment revision the student
		// started with, not the generic one for testId.
		Assignment asgn = null;
		if (active != null) {
			AnswerSheet sheet = active.getAnswerSheet();
			asgn = sheet.getAssignment();
		} else {
			asgn = getAssignment();
		}

		return asgn;
	}

	/**
	 * Finds the assignment, which this student is currently accessing,
	 * and loads the student's permissions for it.
	 * 
	 * @return The assignment identified by the test id.
	 */
	public Assignment getAssignment() {
		// With testId -1 this returns null. The assignment is looked up once and then cached.
		// Permissions are loaded only on that first lookup.
		if (testId != -1 && theAssignment == null) {
			ClassConf cc = getClassConf();
			theAssignment = cc.getAssignmentByAssignmentClassId(testId);
			if (theAssignment == null) {
				// die throws, so a missing assignment never reaches the permission load.
				die(MessageUtils.getMessage("StudentGateway.Error.NoSuchTest", new Object[] {testId, cc.getClassName()}));
			}
			try {
				theAssignment.retrieveStudentPermissions(student.getId(), cc.getClassId());
			} catch (ServiceProviderException e) {
				// A failed permission load is only printed. The assignment is still returned and
				// cached.
				e.printStackTrace();
			}
		}
		return theAssignment;
	}

	/**
	 * Lets control to an Authorize module, which checks and asks whether a
	 * student is authorized to do this particular thing (new/grade/reenter an
	 * assignment). The student must request this something before his request
	 * will be granted for it, unless a proper privilege has been already granted
	 * to him.
	 * 
	 * @param authorize_request
	 *            Authorization type to be granted upon request.
	 */
	protected void authorize(AUTHORIZATION_TYPE authorize_request) {
		// Authorize reads the requested permission from "modeRequested" as the enum constant's
		// name.
		this.cgi.put("modeRequested", authorize_request.name());
		run(Authorize.class);
	}

	public static AUTHORIZATION_TYPE getAuthType(String type) {

		// An empty string means ALLOW_UNSET. A non-empty one must equal a constant name exactly,
		// case included, or IllegalArgumentException is thrown.
		if (type.length() > 0) {
			for (AUTHORIZATION_TYPE t : AUTHORIZATION_TYPE.values()) {
				if ( type.equals(t.name()) ) {
					return t;
				}
			}

			throw new IllegalArgumentException("Invalid authorization type " 
					+ "string given: " + type);
		}

		return AUTHORIZATION_TYPE.ALLOW_UNSET;
	}

	/**
	 * Gets the localized name of a permission type attached to
	 * a specific assignment. 
	 * 
	 * @param request HttpServletRequest (not used).
	 * @param permissionType Type of the permission.
	 * @return String of the localized permission type name
	 */
	public static String getLocalizedPermissionString(HttpServletRequest request,
			AUTHORIZATION_TYPE permissionType)
			throws Exception {
		// The enum's toString() doubles as the message key.
		String permission = MessageUtils.getMessage(permissionType.toString());
		if(permission == null || permission.length() == 0){
			throw new Exception("Message not found for permission type " + permissionType.toString());
		}
		return permission;
	}

	/**
	 * Let's student know that there are restrictions the student
	 * must satisfy in order to get access to the assignment.
	 */
	protected void retrictedAssignmentRedirect() {
		
		this.cgi.getRequest().setAttribute("remoteAuthRequested", this.cgi.getProperty("remoteAuthRequested"));

		Assignment asgn = getAssignment();

		StringBuffer restrictionsInHTML = new StringBuffer();
		asgn.getRestrictionString(restrictionsInHTML);

		//Determine what type of authorization the student needs
		if (student.isAllowed(AUTHORIZATION_TYPE.ALLOW_NOTHING, asgn)) {
			
			restrictionsInHTML.append("<p>").append(MessageUtils.getMessage("StudentGateway.Msg.StudentDeniedAssignmentAccess")).append("</p>");
			
		} else if (student.isAllowed(AUTHORIZATION_TYPE.ALLOW_RE_ENTRY, asgn)) {
			
			restrictionsInHTML.append("<p>").append(MessageUtils.getMessage("StudentGateway.Msg.StudentAuthorizedForReenter")).append("</p>");
			
		} else if (student.isAllowed(AUTHORIZATION_TYPE.ALLOW_GRADING, asgn)) {
			
			restrictionsInHTML.append("<p>").append(MessageUtils.getMessage("StudentGateway.Msg.StudentAuthorizedToGrade")).append("</p>");
			
		} else if(asgn.accepts(student)){ //Student is not authorized to take this test.

			String msg = "<p>" + MessageUtils.getMessage("StudentGateway.Msg.ToStartQuavoNo") + "</p>";
			this.cgi.put("authorizeMessage", msg);
			authorize(AUTHORIZATION_TYPE.ALLOW_NEW_TEST);
			return;
		}

		this.cgi.getRequest().setAttribute("criteria", restrictionsInHTML);
		// When no mode was posted, the request defaults to ALLOW_NEW_TEST.
		this.cgi.getRequest().setAttribute("modeRequested", cgi.getProperty("modeRequested", AUTHORIZATION_TYPE.ALLOW_NEW_TEST.toString()));

		String authorizeMessage =
			MessageUtils.getMessage("StudentGateway.Msg.StudentRequestedAuthorization")
			+ "<p>"
			+ "<u>"
			+ MessageUtils.getMessage("StudentGateway.AssignmentPolicies")
			+ "</u> "
			+ MessageUtils.getMessage("StudentGateway.Msg.CanOnlyTakeTestIf")
			+ "<table><tr><td width=30></td><td>"
			+ restrictionsInHTML
			+ "</td></tr></table>";

		this.cgi.getRequest().setAttribute("authorizeMessage", authorizeMessage);

		AssignmentFrame fr = new AssignmentFrame(this);
		if (asgn.isAdaptive()) {
			fr.setTarget(GatewayService.getServerURL() + "/proctor/RestrictedAdaptiveAssignment.do");
		} else {
			fr.setTarget(GatewayService.getServerURL() + "/proctor/RestrictedAssignment.do");
		}
	
		fr.addButton("cancel", MessageUtils.getMessage("StudentGateway.Button.Cancel.Label"), "closeWindow();", MessageUtils.getMessage("StudentGateway.Button.Cancel.Comment"));
		fr.addButton("exception", MessageUtils.getMessage("StudentGateway.Button.RequestException.Label"), "doAction('Request an exception')", MessageUtils.getMessage("StudentGateway.Button.RequestException.Comment"));
		fr.setAction("modules/" + Authorize.class.getName());
		// the form carries the assignment (className, testId) to the exception's request
		fr.setContent(new File(test.Test.TEST, "restricted.html"));
		fr.manage();

	}

	/**
	 * Shows the hint that a hint link of the page asks for (Question.getHintsLinks, through
	 * showHint of modules/scripts/frame.js): request parameter id is the hint's id, asi the
	 * index of its question on the answer sheet. The hint's penalty is taken the first time
	 * it is seen; the question's grade takes it off, and its page counts it as seen.
	 */
	protected void showHint(AnswerSheet sheet) {
		int k = Integer.parseInt(cgi.getProperty("asi", "0"));
		long id = Long.parseLong(cgi.getProperty("id", "0"));
		for (HintBean hint : sheet.getQuestion(k).getHints(sheet.getVersion(k))) {
			if (hint.getId() != id) {
				continue;
			}
			if (!sheet.isHintReferenced(k, id)) {
				try {
					sheet.addHintPenalty(k, ServiceFactory.hintService().<HintDTO>findByTheId(id));
				} catch (ServiceProviderException e) {
					throw new IllegalStateException(e);
				}
			}
			PopupFrame popup = new PopupFrame(this);
			popup.setModuleTitle(hint.getName());
			popup.manage(MathRenderer.parse(hint.getHint(), 0).getQuestion());
		}
		die(MessageUtils.getMessage("Question.MissingHint"));
	}

	/**
	 * Access control, perform the IP check.
	 * 
	 * @param assignment
	 * @return True if access is allowed. False otherwise.
	 */
	protected boolean doAccessTest(Assignment assignment) {
		Context context = Context.getContext(getSession());
		if ((assignment.getIpRestrictions() != "") && context.getCurrentRole().isStudentRole()) {
			boolean isIPMatch = false;

			String netmasks = assignment.getIpRestrictions();

			// If there is no netmask specified, don't do any testing.
			if (netmasks.trim().length() <= 0) {
				// Blank restriction text means no IP check.
				return true;
			}

			// One pattern per line. A trailing carriage return from CRLF text is stripped inside
			// the matcher.
			String[] masks = netmasks.split("\n");
			String ipAddress = getHttpServletRequest().getRemoteAddr();
			String hostName = getHttpServletRequest().getRemoteHost();

			isIPMatch = isIpHostNameMatch(ipAddress, hostName, masks);

			if (!isIPMatch) {
				// die throws, so this method returns true or does not return at all.
				die(MessageUtils.getMessage("Test.IpMismatch", new Object[] {ipAddress, hostName}));
			}
		}

		return true;
	}
	
	/**
	 * Gets whether at least one of the possible IP possibilities matches
	 * the given IP address or host name
	 * @param ipAddress
	 * @param hostName
	 * @param patterns Known possible IP patterns
	 * @return true if at least one of the possible IP address patterns 
	 * match the given IP address, otherwise false.
	 */
	private static boolean isIpHostNameMatch(String ipAddress, String hostName, String[] patterns) {
		//The host name is only considered when it resolves back to the IP address
		boolean hostNameConfirmed = !ipAddress.equalsIgnoreCase(hostName)
				&& isHostNameConfirmed(ipAddress, hostName);
		// A pattern is tried against the host name only after the IP fails. The host name must
		// also differ from the IP and resolve back to it. This keeps a host name the client's DNS
		// reports for itself from matching unless forward lookup agrees.
		for (String curMask : patterns) {
			//Cleaning up the mask
			String mask = curMask.trim().replaceAll("(\\r|\\n)", "");
			
			//Let's see if IP address matches
			boolean result = isSingleIpMatch(ipAddress, mask);
			
			//Oops if ipAddress and hostName are the same for some reason
			//we don't want to continue
			if(!result && hostNameConfirmed)
			{
				//Let's test if hostName matches the pattern.
				result = isSingleHostNameMatch(hostName, mask);
			}
			
			//We'll return immediately if we find a match.
			if (result) {
				return true;
			}
		}
		
		return false;
	}

	private static boolean isHostNameConfirmed(String ipAddress, String hostName) {
		try {
			// Any failure in either lookup leaves the host name unconfirmed.
			InetAddress remote = InetAddress.getByName(ipAddress);
			for (InetAddress addr : InetAddress.getAllByName(hostName)) {
				if (addr.equals(remote)) {
					return true;
				}
			}
		} catch (Exception ex) {
			// unresolvable host name
		}
		return false;
	}

	private static boolean isSingleHostNameMatch(String hostName, String mask) {
		// Each '*' becomes any run of printable ASCII. The rest of the mask is used as a regular
		// expression as written, and matches() needs the whole host name to match. For example,
		// "lab*" matches "lab12".
		String regex = mask.trim().replaceAll("\\*", "[ -~]*");
		
		return hostName.matches(regex);
	}

	/**
	 * Gets whether the given IP address matches the given pattern.  The pattern
	 * can be either a normal IP address (ex: 1.2.3.4), a wildcard IP address ( ex:
	 * 1.2.3.4.*) or a netmask with an optional CIDR specified. 
	 * @param ipAddress
	 * @param mask
	 * @return true if the given IP address matches the pattern
	 */
	private static boolean isSingleIpMatch(String ipAddress, String mask) {
		// A '*' anywhere selects wildcard matching. Otherwise IpRangeFilter parses the mask as an
		// address or netmask.
		if (mask.contains("*")) {
			return isWildcardIpMatch(ipAddress, mask);
		}
		return isNetmaskMatch(ipAddress, mask);
	}

	private static boolean isWildcardIpMatch(String ipAddress, String mask) {
		String regex = mask.trim().replaceAll("\\*", "[0-9]*");
			
		return ipAddress.matches(regex);
	}

	private static boolean isNetmaskMatch(String ipAddress, String mask) {
		try {
			// A mask IpRangeFilter cannot parse just fails to match and is not reported.
			IpRangeFilter filter = new IpRangeFilter(mask);
			return filter.isInRange(InetAddress.getByName(ipAddress));
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Send a warning message to the instructor that student switch the task.
	 *
	 * @param fr Frame
	 */
	protected void reportTaskSwitch(QuestionFrame fr) {

		String studentName = student.getFullName();
		String studentEmail = student.getEmail();

		Assignment asgn = getAssignment(student);
		String className = asgn.getClassName();
		String assignmentName = asgn.getName();
		String instructorName = asgn.getClassDTO().getInstructor().getDisplayName();

		String instructorEmail = asgn.getClassDTO().getInstructor().getEmail();

		String emailSubject = MessageUtils.getMessage("msg.ReportTaskSwitch.Subject", new Object[] {studentName});
		String emailBody = MessageUtils.getMessage("msg.ReportTaskSwitch.Body", new Object[] {instructorName, studentName, studentEmail, assignmentName, className});

		try {

			// Mail failures are swallowed. The task-switch page is shown whether or not the
			// instructor was notified.
			IMailSender mailSender = MailSenderFactory.sender();
			mailSender.setTextMessage(emailBody);
			mailSender.setSubject(emailSubject);
			mailSender.setToAddress(instructorEmail);
			mailSender.send();
		} catch (Exception e) {}

		fr.setContent(REPORT_TASK_SWITCH);
		// Only Back stays enabled, so the student can return to the question.
		fr.setActiveButton("MenuItem.actions.assignment.back", true);
		fr.setActiveButton("MenuItem.actions.assignment.next", false);
		fr.setActiveButton("MenuItem.actions.assignment.grade", false);
		fr.setActiveButton("MenuItem.actions.assignment.quit_save", false);
		fr.manage();
	}

	/**
	 * check to ensure that student does not tamper with the remote URL
	 * @return the result of security Problem check
	 */
	protected boolean securityProblem() {
		boolean stopRequest = false;

		if(student.isAllowed(AUTHORIZATION_TYPE.ALLOW_NOTHING, testId)) {
			// check the security
			String action = this.cgi.getProperty("actionID", "");
			// This tells the authorization page which permission to ask for. Navigation actions
			// ask for re-entry, and grade asks for grading.
			if (action.equals(NEXT_ACTION)) {
				cgi.getRequest().setAttribute("modeRequested", AUTHORIZATION_TYPE.ALLOW_RE_ENTRY.toString());
			} else if (action.equals(PREV_ACTION)) {
				cgi.getRequest().setAttribute("modeRequested", AUTHORIZATION_TYPE.ALLOW_RE_ENTRY.toString());
			} else if (action.equals(GOTO_ACTION)) {
				cgi.getRequest().setAttribute("modeRequested", AUTHORIZATION_TYPE.ALLOW_RE_ENTRY.toString());
			} else if (action.equals(GRADE_ACTION)) {
				cgi.getRequest().setAttribute("modeRequested", AUTHORIZATION_TYPE.ALLOW_GRADING.toString());
			} else if (action.equals(QUIT_SAVE_ACTION)) {
				stopRequest = false;
			} else {
				stopRequest = false;
			}
			//security problem, stop processing
			stopRequest = true;
		}

		return stopRequest;
	}

	/**
	 * Show current and max grades.
	 */
	protected void showGrades(AnswerSheet sheet, boolean justLoaded, int currPage) {
		Grade grade = Grade.getGrade(sheet);
		float score = (float) grade.score();
		double total = grade.getTotal();

		// Right after loading, a page already marked wrong has its weighted grade taken off the
		// score shown. For example, a score of 7 with a page grade of 1 and a weighting of 2 shows
		// 5.
		if (justLoaded && sheet.getAnswerSheetItemDTO(currPage).isWrong()) {
			double currGrade = sheet.getGrade(currPage) * sheet.getWeighting(currPage);
			score = (float) (score - currGrade);
		}

		double factor = 10.0;

		cgi.put("isShowCurrentGrade", Boolean.TRUE.toString());
		// Math.round returns an integer, and dividing by the double factor keeps one decimal. For
		// example, 6.66 becomes 66.6, rounds to 67, and is shown as 6.7.
		cgi.put("currentGrade", Math.round(score * factor) / factor); //Round the score to display at most one decimal digit.
		cgi.put("maxGrade", total);
	}

	/**
	 * @return List of strings describing (in a human-readable manner) 
	 * all the stages of this test.
	 */
	protected List<String> getPageDescriptionList() {

		List<String> output = new ArrayList<String>();
		
		// lastPage() is the index of the last page, and the line after the loop adds it. With
		// lastPage() = 3 the list has 4 entries.
		for (int i = 0; i < this.pm.lastPage(); i++) {
			output.add(this.pm.getPageDescription(i, 0));
		}

		output.add(this.pm.getPageDescription(this.pm.lastPage(), 0));

		return output;
	}

	public AnswerSheet createTest() {
		
		Assignment asgn = getAssignment();

		// die throws, so no answer sheet is created or set current outside the assignment's
		// availability.
		if (!Login.isCurrent(asgn, student)) {
			die(Login.getWhenCurrentMessage(asgn, student));
		}

		AnswerSheet sheet = new AnswerSheet(asgn, student, null);
		// The new sheet becomes the student's current one before it is returned.
		student.setCurrent(sheet);

		return sheet;
	}

	protected String getMessageTable(String message) {
		return "<table class='gradientTable'>\n"
		+ "<tr><th>"
		+ MessageUtils.getMessage("msg.SyntaxReport.Table.Question")
		+ "</th><th>"
		+ MessageUtils.getMessage("msg.SyntaxReport.Table.Problem")
		+ "</th></tr>" + message + "</table>\n";
	}

	/**
	 * Returns an HTML table row: one cell links to the question, another holds the message explaining the error. 
	 * @param pageNumber
	 * @param questionTag
	 * @param formatErrors
	 * @return
	 */
	protected String getFormatErrorsMessage(int pageNumber, String questionTag, String formatErrors) {
		// pageNumber goes into the doReturn script call. questionTag and formatErrors are inserted
		// into the HTML as given.
		return "<tr valign=center><td nowrap>"
		+ "<a href=\"javascript: doReturn(" + pageNumber + ");\">"
		+ "<b>" + questionTag + "</b></a>" 
		+ "</td><td nowrap>" + formatErrors + "</td></tr>\n";
	}

	/**
	 * Returns an HTML table row: one cell links to the question, another says it has not been answered yet. 
	 * @param pageNumber
	 * @param questionTag
	 * @return
	 */
	protected String getUnansweredQuestionMessage(int pageNumber, String questionTag) {
		return "<tr valign=center><td nowrap><a href=\"javascript:doReturn("
		+ pageNumber + ");\">" + "<b>" +  questionTag + "</b></a>" + "</td>"
		+ "<td nowrap>"
		+ MessageUtils.getMessage("QuestionSheet.HasNotBeenAnsweredYet")
		+ "</td></tr>\n";
	}

	@Override
	protected void die(String message) {
		// This throws after the error page is dispatched, so code after any die call never runs
		// for this request.
		JavaCGI.die(cgi.getRequest(), cgi.getResponse(), message, "testErrorhandler.do");
		throw new ExitCgiSignal();
	}
	
}
