/*
 * Drives a proctored test page by page. run reads actionID, and handleAction checks the session,
 * the active test, the assignment and the class id before it dispatches navigation, grading, hint
 * and quit actions. Before the navigation and grade actions, prepareForPageAction calls
 * saveCurrentPage. That call takes currPage from the posted request, rebuilds the PageManager pm
 * and copies the page's responses into the active answer sheet. showPage then passes through
 * showAllowedPage, which may override the requested page, into showActualPage, which assembles the
 * page HTML and hands it to the QuestionFrame fr. Grading either runs the grading module directly
 * or first shows a report of unanswered and badly formatted responses.
 */
package quavoNo;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentPolicyDTO;
import com.tallezo.velrenor.session.SessionManager;
import com.tallezo.velrenor.utilities.struts.ActionUtils;

import gateway.AbstractQuestionSheet;
import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.PageManager;
import gateway.Student;
import gateway.question.Html5Question;
import gateway.question.Question;
import gateway.question.Version;
import gateway.response.Response;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import skin.QuestionFrame;

import viewRecord.TestDetails;


public class QuestionSheet extends AbstractQuestionSheet {
        /**
         * Request key that makes saveCurrentPage skip copying posted responses into the answer
         * sheet; it still reads currPage and saves the student.
         */
        public static final String NO_LOAD = "noLoad";
	/**
	 * Template shown by showActualPage; both templates live in the proctored-test directory of
	 * QuavoNo.
	 */
	static final File QUESTION_SHEET = new File(QuavoNo.PROCTORED_TEST,
	                "questionSheet.html");
	
	
	/**
	 * Template shown by prepareForPageAction once the test has expired, with the form action
	 * pointed at the grading module.
	 */
	private static final File TEST_EXPIRED = new File(QuavoNo.PROCTORED_TEST,
	                "testExpired.html");
	/**
	 * Zero-based index of the page being handled; saveCurrentPage reloads it from the posted
	 * currPage value, so it only carries over within one request.
	 */
	protected int currPage;
	
	/**
	 * Frame that renders the chosen template; init creates it, and the buttons set on it before
	 * manage() decide which menu actions the page offers.
	 */
	protected QuestionFrame fr;

        
	/**
	 * Class name of the grading module, used as the form action on the expired-test page.
	 */
	protected String getGradingModuleName() {
	        return gradeQuavoNo.Login.class.getName();
        }
        
        /**
         * Walks every page from 0 to pm.lastPage() and pairs each question tag with the next
         * number from that page's enumeration, so tags and numbers must come in the same order and
         * count. A missing response counts as unanswered unless the question's mode is "Null
         * Question". An answered question adds a message only when getFormatErrors returns
         * non-null. Returns the wrapped messages, or an empty string when nothing was found, which
         * the grade action reads as nothing to report.
         */
        private String getSyntaxReport() {
                AnswerSheet sheet = active.getAnswerSheet();

                String message = "";

                int i;
                cgi.put("module title", pm.getTitle(currPage));
                cgi.put("moduleShortName", pm.getShortTitle());
                for (int p = 0; p <= pm.lastPage(); p++) {
                        String[] questionTags = pm.getQuestionTags(p);
                        Enumeration<Integer> qus = pm.getQuestionNumbers(p);

                        for (int k = 0; k < questionTags.length; k++) {
                                i = qus.nextElement().intValue();
                                Question qu1 = sheet.getQuestion(i);
                                Version v = sheet.getVersion(i);
                                // The question is initialized with its version before its mode or
                                // format errors are read.
                                qu1.initialize(v);
                                if (sheet.getResponse(i) == null && 
                                    ! qu1.getMode().equals("Null Question")) {
                                        message = message + getUnansweredQuestionMessage(p, questionTags[k]);
                                        continue;
                                }

                                String formatErrors = qu1.getFormatErrors(sheet
                                                .getResponse(i), v);

                                if (formatErrors != null) {
                                        message = message + getFormatErrorsMessage(p, questionTags[k], formatErrors);
                                        continue;
                                }
                               
                        }
                }
               
                // The student record is saved even when no messages were found.
                student.save();
                
                if (message.length() > 0)
                        return getMessageTable(message);
                
                return "";
        }
        
        /**
         * Generates a version for every slot of the answer sheet, index 0 to getSize()-1, before
         * handing control to the grading module.
         */
        protected void requestGrade() {
                AnswerSheet sheet = active.getAnswerSheet();
                for (int i = 0; i < sheet.getSize(); i++)
                        sheet.generateVersion(i);
                run(gradeQuavoNo.Login.class);
        }/**end of requestGrade*/

	public void init() {
		// The proctored mode is put in a hidden field before super.init runs the base setup.
		hide("assignment_mode", Assignment.Mode.PROCTORED.getName());
		super.init();
		cgi.put("QuestionSheet", this.getClass().getName());
		fr = new QuestionFrame(this);
	}
	
	
	
	
	/**
	 * Quit and test-details are handled before any checks, so they work without an active test.
	 * Every other action must pass the active-test, assignment, class id and security checks in
	 * that order, and the first failure ends the request through die or a redirect. Hints return
	 * before prepareForPageAction, so the page's answers are not saved for them.
	 */
	protected void handleAction(String action) {
	        
		if (action.equals("quit_save")) {
		        HttpSession session = getSession();
		        // Only save when there is a session context and an active test to save into.
		        if (session.getAttribute("context") != null && active != null) {
			        saveCurrentPage(active, true);
                                
		        }
			if (SessionManager.isBBSession(getHttpServletRequest()) ) {
			        session.setAttribute("BB_logout", "true");
			}			
			fr.setContent(CLOSE_AND_REFOCUS);
			fr.manage();
		}
		else if (action.equals(TEST_DETAILS_ACTION)) {
			// the grade report's View details: the test is recorded and no longer active
			run(TestDetails.class);
			return;
		}
		else if (active == null) {
		        die(MessageUtils.getMessage("QuestionSheet.CurrentlyNoActiveTest"));
		}
		else if (getAssignment(student) == null) {
		        die(MessageUtils.getMessage("QuestionSheet.NoSuchAssignment", new Object[] {  testName }));
		}
		else if (testId != active.getAssignmentClassId() ) {
		        die(MessageUtils.getMessage("QuestionSheet.UngradedTestMustGrade",
		                        new Object[] { active.getAssignmentClassName(), getClassName() }));
        	}
		else if (securityProblem()) {
			retrictedAssignmentRedirect();
			return;
		}
		else if (action.equals(HINT_ACTION)) {
			// the page's answers are neither posted nor saved: the hint opens in its own window
			showHint(active.getAnswerSheet());
			return;
		}
		this.cgi.put("useLockdown", this.active.getAssignment().getPolicy().isUseLockdown());
		this.cgi.put("assignmentUrl", getAssignmentUrl());
	
	
		// Saves the posted page and shows the expired page when time is up; the navigation below
		// works from the currPage it reloaded from the request.
		prepareForPageAction();
		if (action.equals("next")) {
			// Stays on the last page: with lastPage 4 and currPage 4, next shows page 4 again.
			if (currPage < pm.lastPage()) currPage++;
			this.cgi.put("currPage", "" + currPage);
			showPage();
		}
		else if (action.equals("back")) {
			// Pre-decrements unless already at page 0: from page 3 this shows page 2, and from
			// page 0 it stays at 0.
			cgi.put("currPage", ""+((currPage < 1) ? 0 : --currPage));
			showPage();
		}
		else if (action.equals("goto")) {
                        final String gotoPage = (String) cgi.get("goto");
                        // The goto value is parsed as a page index; a non-numeric value makes
                        // parseInt throw NumberFormatException.
                        currPage = Integer.parseInt(gotoPage);
                        cgi.put("currPage", gotoPage);
                        showPage();
		}
                
                else if (action.equals("grade")) {
                        // A really-grade value of "true" skips the syntax report and grades at
                        // once.
                        if (cgi.getProperty("really-grade", "false").equals("true")) 
                                requestGrade();
                        else  {
                                String syntaxReport; 
                                // The report is built, and the student saved, before the resubmit
                                // policy is checked; when resubmits are disallowed or the report
                                // is empty, grading goes ahead at once.
                                if ( (syntaxReport = getSyntaxReport()).length() != 0 && 
                                        active.getAssignment().isAllowResubmitQuestion()) {
                                        cgi.put("message", syntaxReport);
                                        cgi.put("pageDescription", getPageDescriptionList());
                                        // The hidden page value here is one-based, one more than
                                        // currPage.
                                        hide("currPage", "" + ( currPage + 1 ));
                                        fr.setContent(SYNTAX_REPORT); 
                                        fr.setActiveButton("MenuItem.actions.assignment.back",true);
                                        fr.setActiveButton("MenuItem.actions.assignment.next",false);
                                        fr.setActiveButton("MenuItem.actions.assignment.goto",true);
                                        cgi.put("pageDescription", getPageDescriptionList());
                                        fr.setActiveButton("MenuItem.actions.assignment.grade",true);
                                        fr.setActiveButton("MenuItem.actions.assignment.quit_save",true);
                                        fr.manage(); 
                                
                                }
                                else
                                        requestGrade(); 
                        }
               
                                        
        	}/**end of grade*/
                else if (action.equals("quit_save")) {
                        fr = new QuestionFrame(this);
                        fr.setContent(CLOSE_AND_REFOCUS);
                        fr.manage();
                }
                else if (action.equals("refresh")) {
                        // Redisplays the current page after its responses were saved by
                        // prepareForPageAction.
                        cgi.put("currPage", "" + currPage);
                        showPage();
                }
                else if (action.equals("reporttaskswitch")) {
                        // As in the syntax report, the hidden page value is one-based before the
                        // frame is passed to reportTaskSwitch.
                        hide("currPage", "" + ( currPage + 1 ));
                        reportTaskSwitch(fr); 
                }
                else {
                        // Any unrecognized or empty actionID starts at page 0 with justLoaded set;
                        // showAllowedPage may then move to the last worked page, and the load-time
                        // alerts and warnings are enabled.
                        cgi.put("currPage", "0");
                        justLoaded = true;
                        showPage();
                }
        }

        public String getAssignmentUrl() {
                // Builds the relative test URL from the class name, assignment name and class id;
                // for example className C, testName T and testId 12 give
                // modules/test.Test?className=C&testName=T&testId=12.
                StringBuilder output = new StringBuilder("modules/test.Test?className=")
                                .append(getClassName())
                                .append("&testName=")
                                .append(active.getAssignment().getName())
                                .append("&testId=").append(
                                                active.getAssignmentClassId());
                return output.toString();
        }

	protected void prepareForPageAction() {
		// The posted page is saved with its responses before the expiry check, so answers are kept
		// even if the test has just expired; on expiry grade is the only button left enabled.
		saveCurrentPage(active, true); 
			if (expired()) {
				fr.setActiveButton("MenuItem.actions.assignment.back",false);
				fr.setActiveButton("MenuItem.actions.assignment.next",false);
				fr.setActiveButton("MenuItem.actions.assignment.grade",true);
				fr.setActiveButton("MenuItem.actions.assignment.quit_save",false);
				fr.setContent(TEST_EXPIRED);
		                fr.setAction(getGradingModuleName());

				fr.manage();
				return;
			}
	}/**end of prepareForPageAction*/

	public void run() {
		// An absent actionID becomes the empty string, which falls to the default branch of
		// handleAction.
		String action = cgi.getProperty("actionID", "");
		handleAction(action);
	}

	/**
	 * Reloads currPage from the request, defaulting to 0, and rebuilds pm for the active answer
	 * sheet, so later steps work with this request's values. With readResponses true and no
	 * NO_LOAD key, each question number on currPage gets its posted response copied into the
	 * sheet. The student is saved in every case.
	 */
	private void saveCurrentPage(Student.ActiveTestRecord active, boolean readResponses) { 
		String currPageString = cgi.getProperty("currPage", "0");

		currPage = Integer.parseInt(currPageString);

		pm = PageManager.getPageManager(active.getAnswerSheet(), 1, getHttpServletRequest());
                
		int i;
		// Copy the submitted responses of the current page into the answer sheet.
		if (!cgi.containsKey(NO_LOAD) && readResponses ) {
			for (Enumeration<Integer> e = pm.getQuestionNumbers(currPage);
					e.hasMoreElements(); ) { 
				i = e.nextElement().intValue();
				Response r = super.getResponse(i);  
				active.getAnswerSheet().setResponse(i, r);
			}  
		}
		student.save();
	}
        
        private void showPage()  {
                // doAccessTest runs on the assignment before any page is chosen; showAllowedPage
                // then decides which page is actually shown.
                doAccessTest(getAssignment());
                Boolean wentToPage = showAllowedPage(currPage);
                // if the page was not shown, report the error with the die method 
                if (!wentToPage){
                   die(MessageUtils.getMessage("Test.CannotResumbit",
                         new Object[] {""}));
                }


        }
        private boolean justLoaded = false;
	/**
	 * The page HTML is the header, then each tag paired with the question at the same index, then
	 * the footer if any, then the HTML5 library. The tag and question arrays are read as the same
	 * length.
	 */
	protected void showActualPage(boolean regenerateVersions) { // assembles and shows the current page
                createCOCAlert();

		cgi.put("module title", pm.getTitle(currPage));
		cgi.put("moduleShortName", pm.getShortTitle());
		cgi.put("groupShortName", pm.getGroupShortName());
		cgi.put("groupId", pm.getGroupId());
		StringBuffer sb = new StringBuffer(pm.getHeader(currPage));

		cgi.put("thisPageContains", pm.getPageDescription(currPage, 1));
                cgi.put("isShowClockMessage", "true");
                AssignmentPolicyDTO policy = active.getAssignment().getPolicy();
                if (policy.isShowCurrentGrade()) {
                        showGrades(active.getAnswerSheet(), justLoaded, currPage);
                }
                // The no-resubmit warning is shown only on the first load of the test.
                if (! policy.isAllowResubmitQuestion() && justLoaded)
                        cgi.put("showNoAllowResubmitWarning", "true");
                    
		putTimersIntoRequest(this);

		String[] tag = getQuestionTags(currPage);
		String[] qu = pm.getQuestions(currPage, regenerateVersions);
                
		boolean showHowDidIDo = false;
		if (active.getAnswerSheet().getAssignment().isInSessionGradeReported() && 
		                pm.pageContainsResponseArea(currPage)) { 
		        showHowDidIDo = true;
		}
		for (int i = 0; i < tag.length; i++)
		    sb.append(formatQuestionForDisplay(tag[i], qu[i], showHowDidIDo));
                
		String footer = pm.getFooter(currPage);
                if( footer != null )
                    sb.append(footer);
                 Html5Question.attachLibToSource(sb, pm.getRequest() );
                 showPageButtons(policy);

		cgi.put("testInHtml", sb.toString());
               
                // Passing false refreshes pm and saves the student without reading responses.
                // Because showAllowedPage already put the shown page into currPage in the request,
                // the reload leaves currPage unchanged.
                saveCurrentPage(active, false);
		hide("currPage", false);
                // The goto field defaults to the page now shown.
                hide("goto", "" + currPage);
		fr.setContent(QUESTION_SHEET);

                fr.addStyleString(pm.getCSS(currPage));
		fr.manage();
	}
        
        
        /**
         * Wraps one question in a section div. The tag and help text go in sectionName, with an
         * optional link that calls doInSessionFeedback, and the question HTML is inserted as given
         * in sectionMain.
         */
        protected StringBuilder formatQuestionForDisplay (String tag, String question, 
                        boolean showHowDidIDo) {
                 
                StringBuilder sb = new StringBuilder();
                sb.append("<div class='section'>");
                sb.append("<div class='sectionName'>");
                sb.append(tag);
                sb.append(practiceTest.QuestionSheet.getQuestionHelp(cgi.getRequest()));
                
                if (showHowDidIDo) {
                        sb.append("<ul>");
                        sb.append("<li>");
                        sb.append("<a href='javascript:doInSessionFeedback()'>");
                        sb.append(MessageUtils.getMessage("QuestionSheet.HowDidIDo.Label"));
                        sb.append("</a>");
                        sb.append("</li></ul>");
                }
                sb.append("</div>");
                sb.append("<div class='sectionMain'>");

                sb.append(question);
                sb.append("</div>");
                sb.append("</div>");
                return sb;

        }/**end of formatQuestionForDisplay*/


        
        protected String[] getQuestionTags(int pageNum) {
                return pm.getQuestionTags(pageNum);
        }/**end of getQuestionTags*/
        
	
	
        /**
         * Goto and the page description list are offered only when resubmitting is allowed; grade
         * and quit_save are enabled on every page.
         */
        protected void showPageButtons(AssignmentPolicyDTO policy) {
                
                showNextBackButtons(policy);
                
		if (policy.isAllowResubmitQuestion()) { 
		        cgi.put("pageDescription", getPageDescriptionList());
		        fr.setActiveButton("MenuItem.actions.assignment.goto", true);

		}
		
		else {
			fr.setActiveButton("MenuItem.actions.assignment.goto", false);
		}
		fr.setActiveButton("MenuItem.actions.assignment.grade",true);
		fr.setActiveButton("MenuItem.actions.assignment.quit_save",true);
		
		
        }
        
        
        /**
         * Back needs both a page before this one and permission to resubmit; next is off only on
         * the last page.
         */
        protected void showNextBackButtons(AssignmentPolicyDTO policy) {

                if (currPage != 0 && policy.isAllowResubmitQuestion()) {
                        fr.setActiveButton("MenuItem.actions.assignment.back",true);
                }
		else {
			fr.setActiveButton("MenuItem.actions.assignment.back",false);
		}
		if (currPage == pm.lastPage()) {
			fr.setActiveButton("MenuItem.actions.assignment.next",false);

		}
		else {
			fr.setActiveButton("MenuItem.actions.assignment.next",true);

		}
        }
        
        /**
         * Acts only on the first load of a retaken targeted assignment. A service failure is
         * printed and treated as not completed, so the retake alert is shown.
         */
        private void createCOCAlert() {
                if ("retake".equals(cgi.get("newTest")) && justLoaded 
                                && active.getAssignment().isTargeted()) {
                        boolean completed;
                        try {
                                completed = ServiceFactory.answerSheetItemService()
                                                .isCOCTestCompleted(active.getId());
                        } catch (ServiceProviderException e) {
                                e.printStackTrace();
                                completed = false;
                        }
                        if (completed) {
 
	                        ActionUtils.setAlert(getHttpServletRequest(), MessageUtils.getMessage("msg.Assignment.Targeted.Done",
                                        new Object[] { active.getAssignmentClassName() }));
                        } else {
                                ActionUtils.setAlert(getHttpServletRequest(), MessageUtils.getMessage("msg.Assignment.Targeted.Retake",
                                        new Object[] { active.getAssignmentClassName() }));
	                }
                }
        }

        /**
         * Shows the page at the index of requestedPage, or the page of the last
         * worked question when resubmitting is not allowed.
         * 
         * @param requestedPage
         * @return always true
         */
        
        
        private Boolean showAllowedPage(int requestedPage) {
                
                // For example, with last worked question 7 and 3 questions per page, integer
                // division gives page 2; a request that matches currPage on a later load keeps the
                // requested page.
                if (! active.getAssignment().getPolicy().isAllowResubmitQuestion()
                                && ( currPage != requestedPage || justLoaded)) { 
                        currPage = active.getLastQuestionWorked() / pm.getQuPerPage();
                        cgi.put("currPage", ""+ currPage );
                        showActualPage(false);
                        
                }
                else {
                        currPage = requestedPage;
                        cgi.put("currPage", "" + requestedPage);
                        showActualPage(false);
                }
                return true;
        }
}/**end of QuestionSheet*/
