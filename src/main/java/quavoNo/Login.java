/*
 * Routes a student into a proctored test. run looks at the active test and the modeRequested
 * parameter to decide between re-entering it, grading it, asking through WhichTest which test to
 * work on, or starting a new one. Starting and re-entering both set up the active test, save the
 * student, reset currPage to 0 and hand off to QuestionSheet; grading hands off to
 * gradeQuavoNo.Login. Static helpers decide whether an assignment is inside its start/end window
 * and build the matching availability message. When permission is missing, re-entry asks a proctor
 * through authorize, and new tests go to retrictedAssignmentRedirect.
 */
package quavoNo;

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

import java.util.Date;

import test.WhichTest;

public class Login extends QuavoNo {
    public static final String NEW_TEST = "newTest";
    
    /**
     * The test the student asked for, filled in by run; the id stays -1 until then.
     */
    private String requestedTest = "";
    private long requestedTestId = -1;
    /**
     * True when show-results is exactly "false". gradeActiveSheet passes it on as
     * new-test-proceed.
     */
    private boolean gradeSilently = false;

    @Override
    public void init() {
        super.init();
    }

    protected void askWhichMode() {
        // WhichTest receives the active test's name and id plus this class's name.
        cgi.put("oldTestName", active.getAssignmentClassName());        
        cgi.put("oldTestId", String.valueOf(active.getAssignmentClassId()));        
        cgi.put("moduleName", this.getClass().getName());
        run( WhichTest.class );
    }

    protected void configureForReEntry( boolean restart ) {
        // Only a restart of a time-limited test gets a new expiry: now plus the limit in minutes
        // times 60000 ms. For example, a 30-minute limit gives now plus 1,800,000 ms.
        if (restart && getAssignment().isTimeLimited())
            active.setExpiry(new Date(System.currentTimeMillis() + (60000 * getAssignment(student).getTimeLimit())));
        active.setRemote(getRemote());
        this.setNextAuthorization(active.getAnswerSheet().getAssignment());
        student.save();
        // Re-entry always starts on the first page, and an empty noLoad entry is added before the
        // question sheet is delivered.
        cgi.put( "currPage", "0" );
        cgi.put( "noLoad", "" );
    }

    protected void configureNewTest() {
        Assignment asgn = getAssignment();
        // External data is taken from the assignment launcher bean, which is dropped once read
        String externalData = WsUtils.getAndDropAssignmentLauncherBean(this.getHttpServletRequest(), this.getClassConf().getClassId(), asgn.getAssignmentClassId()).getExternalData();
            try {
                // A BrokenAssignmentContentException prints its trace and dies with a message
                // naming the assignment.
                active = student.getNewActive(testId, asgn, externalData);
            } catch (BrokenAssignmentContentException e) {
                e.printStackTrace();
                die(MessageUtils.getMessage("Student.Error.BrokenAssignment.QuestionSelection", new Object[]{asgn.getName()}));
            }
            
        // After the new active test exists, authorization, remote flag, save and start logging
        // follow in order.
        this.setNextAuthorization(asgn);
        active.setRemote(getRemote());
        student.save();
        TestLogger.logStart(getClassName(), testName, student, "proctored");
        cgi.put("currPage", "0");
    }

    /**
     * Sets the authorization for the student's next step on the active test.
     * Unless the student holds a start-and-grade or re-entry-and-grade permission,
     * the authorization is reset to unset; otherwise grading is allowed on behalf
     * of the user who granted the existing permission.
     */
    protected void setNextAuthorization(Assignment asgn) {
       if (!student.isAllowed(StudentGateway.AUTHORIZATION_TYPE.ALLOW_START_AND_GRADE, testId) && !student.isAllowed(StudentGateway.AUTHORIZATION_TYPE.ALLOW_RE_ENTRY_AND_GRADE, testId)) {
          student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_UNSET, asgn, null);
       } else { // previously authorized, so chain that authorization into grading
             // The permission record is looked up for the logged-in user, the assignment's content
             // id and its class. If the lookup throws (the trace is printed) or finds nothing,
             // grading is allowed with a null authorizing user.
             UserDTO udto = Context.getContext(cgi.getSession()).getUser();
             StudentAssignmentPermissionsDTO spdto = null;                
             try {
		 spdto = ServiceFactory.assignmentPermissionService().findByStudentAndAssignment(udto.getId(), asgn.getContentId(), asgn.getAssignmentClass().getClassId());
             } catch(ServiceProviderException e) {
                 e.printStackTrace();
             }
             UserDTO authorizingUser = (spdto != null) ? spdto.getAuthorizingUserDTO() : null;
             student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING, asgn, authorizingUser);
       }
    }

    protected void gradeTestRequested() {
        deliverAssignmentFrame( gradeQuavoNo.Login.class );
    }
    
    protected void deliverAssignmentFrame( Class<?> target ) {
        run( target );
    }

    protected void newTest() {
        configureNewTest();
        deliverAssignmentFrame( QuestionSheet.class );
    }

    public static boolean isCurrent( Assignment asgn, Student student ) {
        // Invisible assignments are never current; visible ones are current only between start and
        // end at this moment.
        if (!asgn.isVisible(student)) {
            return false;
        }

        Date now = new Date();
        if (Login.isAssignmentStarted(asgn, now) && !Login.isAssignmentEnded(asgn, now)) {
            return true;
        }
        return false;
    }

    /**
     * Started unless a start date exists that is not before now. A start equal to now counts as
     * not started. A null now means the current time.
     */
    public static boolean isAssignmentStarted(Assignment asgn, Date now) {
        Date d;
        if (now == null) {
            now = new Date();
        }
        if (((d = asgn.getStart()) != null) && !d.before(now))
            return false;
        return true;
    }

    /**
     * Ended when an end date exists that is not after now, so an end equal to now counts as ended.
     * With no end date it never ends.
     */
    public static boolean isAssignmentEnded(Assignment asgn, Date now) {
        Date d;
        if (now == null) {
            now = new Date();
        }
        if (((d = asgn.getEnd()) != null) && !d.after(now))
            return true;
        return false;
    }


    /**
     * Picks one of four messages from which of start and end are set. Visibility is checked only
     * when neither date is set.
     */
    public static String getWhenCurrentMessage( Assignment asgn, Student student ) {
        StringBuffer sb = new StringBuffer();
        Date start = asgn.getStart();
        Date stop = asgn.getEnd();
        if (start != null && stop != null) {
            sb.append(MessageUtils.getMessage("Login.AssignmentAvailabilityBetween", new Object[]{SystemConf.getTime(start), SystemConf.getDate(start), SystemConf.getTime(stop), SystemConf.getDate(stop)}));
        } else if (start == null && stop == null) {
            if (asgn.isVisible(student)) {
                sb.append(MessageUtils.getMessage("Login.AssignmentCurrentlyAvailable"));
            } else {
                sb.append(MessageUtils.getMessage("Login.AssignmentHidden"));
            }
        } else if (start == null) {
            sb.append(MessageUtils.getMessage("Login.AssignmentAvailabilityUntil", new Object[]{SystemConf.getTime(stop), SystemConf.getDate(stop)}));
        } else {
            sb.append(MessageUtils.getMessage("Login.AssignmentAvailabilityFrom", new Object[]{SystemConf.getTime(start), SystemConf.getDate(start)}));
        }
        return sb.toString();
    }

    protected void newTestRequested() {
        Assignment asgn = getAssignment();
       
	// An assignment outside its window stops here with the availability message.
	if (!isCurrent(asgn, student)) {
	   die(getWhenCurrentMessage(asgn, student));
	}

	boolean authorized = false;
	// Without start authorization, an accepting assignment is open unless ALLOW_NOTHING is set.
	// Otherwise ALLOW_NEW_TEST or ALLOW_START_AND_GRADE is needed, and ALLOW_NOTHING still blocks.
	if (!asgn.isStartAuthorizationRequired() && asgn.accepts(student)) {
            authorized = !student.isAllowed( StudentGateway.AUTHORIZATION_TYPE.ALLOW_NOTHING, asgn );
	} else {
            authorized = (student.isAllowed( StudentGateway.AUTHORIZATION_TYPE.ALLOW_NEW_TEST, asgn ) ||
                          student.isAllowed(StudentGateway.AUTHORIZATION_TYPE.ALLOW_START_AND_GRADE, asgn)) &&
            !student.isAllowed(StudentGateway.AUTHORIZATION_TYPE.ALLOW_NOTHING, asgn);
	}
         
         // A new test starts only when there is no active test or it has expired. An authorized
         // student with a live active test gets neither a new test nor a redirect here.
         if ( active == null || active.isExpired() ) { // No tests in session
            if (authorized) {
               newTest();
            }
         }
         if (!authorized) {
             retrictedAssignmentRedirect();
         }
    }

    protected void reEnter( boolean reEntryFlagSet ) {
        configureForReEntry( reEntryFlagSet );
        deliverAssignmentFrame( QuestionSheet.class );
    }

    /**
     * With re-entry permission, an expiry at or before now sets the restart flag, which gives the
     * test a new time limit in configureForReEntry. Without permission, a proctor is asked, and
     * the message depends on whether the time has run out.
     */
    protected void reEntryRequested() {
        if (student.isAllowed( StudentGateway.AUTHORIZATION_TYPE.ALLOW_RE_ENTRY, testId ) ||
            student.isAllowed( StudentGateway.AUTHORIZATION_TYPE.ALLOW_RE_ENTRY_AND_GRADE, testId )) {
                Date expiry = active.getExpiry();
                if (expiry != null && !expiry.after( new Date() )) {
                    reEnter( true );
                } else {
                    reEnter( false );
                }        	
        } else {
        	   String message; 
        	   Date expiry = active.getExpiry();
               if ( expiry != null && !expiry.after( new Date() )) {
                   message = MessageUtils.getMessage("Login.RequestedPermissionTimeAllowedExceeded") 
                       +  MessageUtils.getMessage("Login.ProctorShouldDecide");
               } else {
                   message = MessageUtils.getMessage("Login.RequestedPermissionToReenterTest") 
                       +  MessageUtils.getMessage("Login.ProctorShouldDecide");
               } 
               cgi.put( "authorizeMessage", message ); 
               authorize(StudentGateway.AUTHORIZATION_TYPE.ALLOW_RE_ENTRY);
        }
    }

    private void gradeActiveSheet() {
        String activeTest = active.getAssignmentClassName();                            
        long activeTestId = active.getAssignmentClassId();
        // Any value other than exactly "false", including a missing show-results, shows results.
        gradeSilently = cgi.getProperty("show-results", "true").equals("false");
        cgi.put("new-test-proceed", String.valueOf(gradeSilently));   
        cgi.put("testName",activeTest);
        cgi.put("testId",String.valueOf(activeTestId));   
        gradeTestRequested();
    }
    /**
     * If a test is active, dispatches on the requested mode: re-entry, grading
     * of the active test, or grading the active test before switching to another.
     * Without a requested mode the active test is re-entered if it is the one
     * asked for; otherwise the student is asked which test to work on.
     * Without an active test a new test is requested.
     */
     public void run() {
        StudentGateway.AUTHORIZATION_TYPE requestOfProctor;

        if ( active != null ) {
           // remoteAuthRequested is copied from the parameters into a request attribute for later
           // handlers.
           cgi.getRequest().setAttribute("remoteAuthRequested", cgi.getProperty("remoteAuthRequested"));
           cgi.put("newTest", "false");
           Assignment activeAsgn = active.getAnswerSheet().getAssignment();
           // An active test whose assignment the student can no longer see stops with the
           // availability message.
           if (!activeAsgn.isVisible(student)) {
              die(getWhenCurrentMessage(activeAsgn, student));
           }
           String activeTest = active.getAssignmentClassName();
           long activeTestId = active.getAssignmentClassId();
           // ALLOW_NOTHING and ALLOW_UNSET both mean no mode was chosen, so the choice depends on
           // the test asked for.
           if (
               (requestOfProctor =
                   getAuthType(cgi.getProperty("modeRequested", "")))
               == StudentGateway.AUTHORIZATION_TYPE.ALLOW_NOTHING // new session
               || requestOfProctor == StudentGateway.AUTHORIZATION_TYPE.ALLOW_UNSET
            ) {
              requestedTest = testName;
              requestedTestId = testId;
              // Tests are matched by id, so asking for the active test re-enters it.
              if(activeTestId == requestedTestId) {
                 cgi.put("modeRequested", StudentGateway.AUTHORIZATION_TYPE.ALLOW_RE_ENTRY.name());
                 reEntryRequested();
              } else if(isAssignmentEnded(activeAsgn, null)) {
	              cgi.put("modeRequested", StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING.name());
	              cgi.put("show-results", "false");
	              cgi.put("new-test-proceed", "true");
	              cgi.put("oldTestName",activeTest);
	              cgi.put("oldTestId", String.valueOf(activeTestId));
	              cgi.put("requestedTest",requestedTest);
	              cgi.put("requestedTestId", String.valueOf(requestedTestId));
	              this.run(WhichTest.class);
	           } else {
	        	   askWhichMode();
	           }
            } else if (requestOfProctor == StudentGateway.AUTHORIZATION_TYPE.ALLOW_RE_ENTRY) {
              // Re-entry
              cgi.put("testName",activeTest);
              cgi.put("testId",String.valueOf(activeTestId));   
              reEntryRequested();  
            } else if (requestOfProctor == StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING) {
               gradeActiveSheet();
            } else {
               // Any other mode grades the active test without showing results and records the
               // request's testName and testId (default 0) as the test to switch to.
               cgi.put("show-results", "false");
               requestedTest = cgi.getProperty("testName");
               requestedTestId = cgi.getIntProperty("testId",0);
               cgi.put("requestedTest",requestedTest);
               cgi.put("requestedTestId", String.valueOf(requestedTestId));
               gradeActiveSheet();
            } 
         } else { // No tests in session
            newTestRequested();
         }
    }
}
