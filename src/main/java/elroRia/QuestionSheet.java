/*
 * Drives a mastery-style sequential test in a servlet gateway: run() reads the actionID request
 * property and dispatches to saving, grading, posing the next question group, refreshing or the
 * final report. The student's active test record and its answer sheet carry state between
 * requests, and the current question is taken as the last entry on the sheet (size - 1). Each
 * branch fills cgi values, picks an HTML template for the QuestionFrame and enables or disables
 * menu buttons before manage() renders the page. Grading shows feedback and a mastery table
 * computed from Stats, and once Stats reports the test closed the active record is graded and
 * recorded.
 */
package elroRia;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.Redirect;
import com.tallezo.velrenor.pm.dto.AssignmentPolicyDTO;
import com.tallezo.velrenor.session.SessionManager;

import gateway.AbstractQuestionSheet;
import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.Grade;
import gateway.PageManager;
import gateway.Student;
import gateway.StudentGateway;
import gateway.UserFriendlyException;
import gateway.question.Html5Question;
import gateway.question.Question;
import gateway.question.Version;
import gateway.response.Response;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.servlet.http.HttpSession;

import skin.QuestionFrame;

import test.Test;

import viewRecord.TestDetails;

public class QuestionSheet extends AbstractQuestionSheet {
    /**
     * HTML templates passed to the frame with setContent, each resolved inside the
     * ElroRia.SEQUENTIAL_TEST directory.
     */
    static final File QUESTION_SHEET = new File(ElroRia.SEQUENTIAL_TEST,"questionSheet.html");
    static final File FINAL_RESULTS = new File(ElroRia.SEQUENTIAL_TEST,"finalResults.html");
    static final File FEEDBACK = new File(ElroRia.SEQUENTIAL_TEST,"feedback.html");
    static final File TEST_EXPIRED = new File(ElroRia.SEQUENTIAL_TEST,"testExpired.html");
    
// ----- instance variables
	private QuestionFrame fr;
// ---------------------------------------------------------------------------------------------
    public void init() {
        
        // Sets the hidden assignment_mode value to the mastery mode name before the superclass
        // initializes.
        hide("assignment_mode", Assignment.Mode.MASTERY.getName());
        super.init();
        fr = new QuestionFrame(this);
    }
// ---------------------------------------------------------------------------------------------
    public void run() {
        // A missing actionID falls through the chain to display(). A session with no context
        // attribute is forced to quit_save, so the only thing it can do is close.
        String action = cgi.getProperty("actionID", "");
        if (getSession().getAttribute("context") == null) {
            action = "quit_save";
        }

        if (action.equals("quit_save")) {
            // "quit and save" is allowed even without an active test; the current page
            // is only saved when there is one.
            HttpSession session = getSession();
            // Saving needs both the context attribute and an active record; without either, the
            // request just closes.
            if (session.getAttribute("context") != null && active != null) {
                saveCurrentPage(active);
            }

            // When SessionManager.isBBSession reports true, the session is also marked with
            // BB_logout.
            if (SessionManager.isBBSession(getHttpServletRequest())) {
            	session.setAttribute("BB_logout", "true");
            }

            fr.setContent(CLOSE_AND_REFOCUS);
            fr.manage();
            return;
        } 
        else if (action.equals("quit_save_mastery")) {
            fr.setContent(CLOSE_AND_REFOCUS);
            fr.manage();
            return;
        }
        else if (action.equals("viewdetails")) {
            run(TestDetails.class);
            return;
       }
       else if (action.equals("finishsession")) {
    	   finalReport();
    	   return;
       }
        else if (active == null) {
            die(MessageUtils.getMessage("Sequential.QuestionSheet.NoActiveTest"));
        }
        else if (getClassConf() == null) {
        	die(MessageUtils.getMessage("Sequential.QuestionSheet.NoSuchTest", new Object[] {testName}));
        }
        else if (testId != active.getAssignmentClassId()) {
            die(MessageUtils.getMessage("Sequential.QuestionSheet.UngradedTestMustGrade", new Object[] {
            		active.getAssignmentClassName(),
            		getClassName()
            }));
        }
        else if (securityProblem()) {
        	retrictedAssignmentRedirect();
        	return;
        }
        else if (action.equals(HINT_ACTION)) {
            showHint(active.getAnswerSheet());
        }
        
        // Exposes the expiry state to the templates for every action that reaches this point.
        cgi.put("isExpired", String.valueOf(this.expired()));
        if (action.equals("grade")) {
            // The response submitted with the page is stored on the sheet before grading, so
            // grade() reads it from the sheet.
            if (getSession().getAttribute("context") != null && active != null) {
                saveCurrentPage(active);
            }
            grade();
        } 
        else if (action.equals("next")) {
        	// An expired test offers only finishing or quitting instead of a new question.
        	if (this.expired()) {
        		fr.setContent(TEST_EXPIRED);
        		fr.setActiveButton("MenuItem.actions.assignment.next", false);
        		fr.setActiveButton("MenuItem.actions.assignment.finishsession", true);
                fr.setActiveButton("MenuItem.actions.assignment.quit_save", true);
                fr.manage();
        		return;
        	}
            newQuestion(new Stats(active.getAnswerSheet()));
        } 
        else if (action.equals("refresh")) {
            // Stores the submitted response into the current slot, without saving the student,
            // then redraws the question. An empty sheet gives curr -1 and skips the store.
            AnswerSheet sheet = active.getAnswerSheet();
            int curr = sheet.getSize()-1;
            if (curr != -1) {
                Response response = super.getResponse(curr);
                active.getAnswerSheet().setResponse(curr,response);
            }
            display();
        }
        else if (action.equals("reporttaskswitch")){
            // do nothing, just let the task switch stuff take care of itself.
        }
        else {
            display();
        }
    }
// ---------------------------------------------------------------------------------------------
    private void saveCurrentPage(Student.ActiveTestRecord active) {
        AnswerSheet sheet = active.getAnswerSheet();
        // The current question is the last one on the sheet; an empty sheet gives -1 and nothing
        // is stored or saved.
        int curr = sheet.getSize() - 1;

        if (curr == -1)
            return;

        Response response = super.getResponse(curr);
        active.getAnswerSheet().setResponse(curr, response);
        // Persists the student after the response has been written into the sheet.
        student.save();
        
    }
// ---------------------------------------------------------------------------------------------
    private void grade() {
        AnswerSheet sheet = active.getAnswerSheet();
        PageManager pm = PageManager.getPageManager(sheet,1,getHttpServletRequest());
        int curr = sheet.getSize()-1;                               // locate current question
        Response resp = sheet.getResponse(curr);
        // Hint penalties are attached to the response before commentOnResponseInHtml reads it.
        if (resp != null) {
            resp.setHintPenalties(sheet.getHintPenalties(curr));    // set hint penalities
        }
        Question qu = sheet.getQuestion(curr);
        Version v = sheet.getVersion(curr);
        // The question is initialized with the version the student received before it comments on
        // the response.
        qu.initialize(v);

        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuilder("<DIV CLASS=\"questionstyle\">")
                .append(qu.commentOnResponseInHtml(resp, sheet.getGrade(curr), v,
                        sheet.getFeedbackPolicy()))
                .append("</DIV>").toString());

        Html5Question.attachLibToSource(sb, getHttpServletRequest());

        cgi.put("quFeedback", sb.toString());       // the important feedback paragraphs
        Stats testStats = new Stats(active.getAnswerSheet());
        cgi.put("testFeedback",calcResults(testStats, sheet));  // the mastery table
        cgi.put("progress_percent",calcProgressPercent(testStats));      // #percent#
        cgi.put("progress_statement",calcProgressStatement(testStats));  // #statement#
        cgi.put("module title",pm.getTitle(0));
        cgi.put("moduleShortName",pm.getShortTitle());
        fr.setContent(FEEDBACK);
        fr.setActiveButton("MenuItem.actions.tutorial.grade", false);
        // Next is offered only while the test is not expired and Stats does not report it closed.
        if (this.expired() || testStats.isClosed()) {
            fr.setActiveButton("MenuItem.actions.assignment.next", false);
        } else {
            fr.setActiveButton("MenuItem.actions.assignment.next", true);
        }
        fr.setActiveButton("MenuItem.actions.assignment.finishsession", true);
        // A closed test loses quit_save; an open one enables quit_save_mastery, which leaves
        // without storing the page.
        if (testStats.isClosed()) {
            fr.setActiveButton("MenuItem.actions.assignment.quit_save", false);
        } else {
            fr.setActiveButton("MenuItem.actions.assignment.quit_save_mastery",true);
        }
        // The record is closed only after the feedback values were built from the active sheet.
        if (testStats.isClosed()) {
            closeActive(active);
        }
        fr.addStyleString(sheet.getQuestion(curr).getEnv("global.style",""));
        fr.manage();
    }

// ---------------------------------------------------------------------------------------------
    private void closeActive(Student.ActiveTestRecord active) {
        
        // Grades, then records the active test; record returns the stored id, and 0 is treated as
        // a failed save.
        active.grade();
        long testID = active.record();
        if (testID == 0) {
        	die(MessageUtils.getMessage("Sequential.QuestionSheet.ErrorSavingTest"));
        }
        
    }
// ---------------------------------------------------------------------------------------------
    private void newQuestion(Stats testStats) {
        // A closed test is graded first, yet Stats is still asked for another group; -1 means none
        // is left and leads to the final report.
        if (testStats.isClosed()) {
            grade();
        }
        int qgp = testStats.getNewQuestionGroup();
        if (qgp == -1) {
            finalReport();
        } else {
            AnswerSheet sheet = active.getAnswerSheet();
            try {
                // Adds the chosen group to the sheet; display() then poses the sheet's last entry.
                sheet.addQuestionGroup(qgp);
            } catch (IOException e) {
                die(e.getMessage());
                e.printStackTrace();
            }
            // The student is saved before display(), which can throw when the question fails to
            // initialize.
            student.save();
            display();
        }
    }
// ---------------------------------------------------------------------------------------------
    private void finalReport() {
        if (active != null) {
            closeActive(active);
        }
        // The report reads the stored record for this testId, not the active record.
        Student.TestRecord rec = student.getTestRecordByAssignmentClassId(testId);
        if (rec == null) {
            die(MessageUtils.getMessage("Sequential.QuestionSheet.ErrorAccessingTestRecord"));
        }
        AnswerSheet sheet = rec.getAnswerSheet();
        PageManager pm = PageManager.getPageManager(sheet,1,getHttpServletRequest());
        // An absent silentGrading defaults to false and shows the results page; any other value
        // grades without a page and forwards to the requested test.
        if (cgi.getProperty("silentGrading", "false").equals("false")) {
	        cgi.put("result", Grade.getGrade(sheet).report());
	        cgi.put("resultsPageText",getAssignment().getExitText());
	        cgi.put("module title", pm.getTitle(0));
	        cgi.put("moduleShortName", pm.getShortTitle());
	        fr.setContent(FINAL_RESULTS);
	        fr.setAction(QuestionSheet.class.getName());
	        fr.setActiveButton("MenuItem.actions.assignment.viewdetails",true);
	        fr.setActiveButton("MenuItem.actions.assignment.quit_save",true);
	        fr.manage();
        } else {
        	// Computes the grade without using the result.
        	Grade.getGrade(sheet);
        	
			// Request an AUTHORIZATION_TYPE of ALLOW_NEW_TEST and forward to the test
        	cgi.put("modeRequested", StudentGateway.AUTHORIZATION_TYPE.ALLOW_NEW_TEST.toString());

        	Redirect redirect = new Redirect();
            // requestedTest and requestedTestId are removed from cgi as they are copied into the
            // redirect.
            redirect.setValue("testName", (String)cgi.remove("requestedTest"));
            redirect.setValue("testId", (String)cgi.remove("requestedTestId"));
            redirect.setLocation(Test.class.getName());
            redirect.setTarget("_top");
            redirect.doForward(getHttpServletRequest(), getHttpServletResponse());
            
        }
    }
// ---------------------------------------------------------------------------------------------
    String calcResults(Stats st, AnswerSheet sheet) {
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<st.size();++i) {
            sb.append("<TR>");
            sb.append("<TD>").append(i+1).append("</TD>");
            sb.append("<TD>");
            // The argument to getDescription is the localized ThisTopic text followed by the
            // 1-based group number.
            String desc = getAssignment().getQuestionGroup(i).getDescription(new StringBuilder(String.valueOf(MessageUtils.getMessage("Sequential.QuestionSheet.ThisTopic"))).append(i+1).toString());
            // A topic below its requirement that carries a penalty is wrapped in a warning span.
            if (st.getCorrect(i) < st.getRequired(i) &&  st.isPenalty(i)) {
                sb.append("<SPAN CLASS=\"warning\">").append(desc).append("</SPAN>");
            } else {
                sb.append(desc);
            }
            sb.append("</TD>");
            // Classes are tested in order met, partial, begun, then a blank cell.
            if (st.getCorrect(i) == st.getRequired(i)) {
            	sb.append("<TD CLASS=\"mastery_requirement_met\">&nbsp;</TD>");
            } else if (st.getCorrect(i) > 0) { 
            	sb.append("<TD CLASS=\"mastery_requirement_partially_met\">&nbsp;</TD>");
            } else if (st.getAsked()[i] > 0) {
            	sb.append("<TD CLASS=\"mastery_requirement_begun\">&nbsp;</TD>");
            } else {
            	sb.append("<TD>&nbsp;</TD>");
            }
            sb.append("<TD>").append(st.getCorrect(i)).append("/").append(st.getRequired(i)).append("</TD>");
            sb.append("</TR>");
        }
        return sb.toString();
    }
// ---------------------------------------------------------------------------------------------
    private String calcProgressPercent(Stats st) {
        double req = 0;
        double cor = 0;
        for (int i=0;i<st.size();++i) {
            req += st.getRequired(i);
            cor += st.getCorrect(i);
        }
        double p = 100 * (cor/req);
        return new DecimalFormat("##").format(p);
    }
// ---------------------------------------------------------------------------------------------
    private String calcProgressStatement(Stats st) {
        // Returns a keyword for the template, checked in order: closed, a group closed by the last
        // answer, any penalized unmastered topic, else empty.
        if (st.isClosed()) {
            return "complete";
        }

        if (st.getGroupClosedByLastAnswer() != -1) {
            int k = st.getGroupClosedByLastAnswer();
            // Also publishes the closed topic's name as topicName; the argument here is the
            // literal Topic plus the 1-based number, not the localized text used by calcResults.
            String topicName = getAssignment().getQuestionGroup(k).getDescription(new StringBuilder("Topic ").append(k+1).toString());
            cgi.put("topicName", topicName);
            return "topic complete";
        }

        // any unmastered topic carrying a penalty gets an explicit warning
        for (int i=0; i<st.size(); ++i) {
            if (st.getCorrect(i) < st.getRequired(i) &&  st.isPenalty(i)) {
            	return "penalty";
            }
        }

        return "";
    }
// ---------------------------------------------------------------------------------------------
    private void display() {
        // Poses the sheet's last question: fills title values, timers, optional grade history and
        // the first-question warning, initializes the question with its version, then renders it
        // below the assignment header.
        AnswerSheet sheet = active.getAnswerSheet();
        PageManager pm = PageManager.getPageManager(sheet,1,getHttpServletRequest());
        cgi.put("module title",pm.getTitle(0));
        cgi.put("moduleShortName",pm.getShortTitle());
        StringBuffer sb = new StringBuffer(sheet.getAssignment().getHeaderText());

        putTimersIntoRequest(this);

        int curr = sheet.getSize()-1;                               // locate current question
        Question q = sheet.getQuestion(curr);
        
        // if we have history of grade, optionally show it!
        AssignmentPolicyDTO policy = sheet.getAssignment().getPolicy();
        if (policy.isShowCurrentGrade()) {
        	showGrades(sheet,false,curr);
        }
        
        // if no resubmitting allowed, and this is the first question, we show a warning!
        if (!policy.isAllowResubmitQuestion() && curr == 0) { // notice - first question: curr == 0
        	cgi.put("showNoAllowResubmitWarning", "true");
        }
        
        Version vers = sheet.getVersion(curr);
        // A question that fails to initialize stops the page with its incomplete message.
        if (!q.initialize(vers)) {
            String msg = q.getIncompleteMsg();
            throw new UserFriendlyException(msg);
        }
        student.save();
        Assignment asgn = sheet.getAssignment();
        
        sb.append(new StringBuilder("<table><tr><td width=20></td><td><DIV CLASS=\"questionstyle\">")
            .append(q.poseInHtml( new StringBuilder().append(curr).toString(), sheet.getResponse(curr),vers,
                    asgn.isHintsShown(), asgn.isShowOneHint(),
                    sheet.getHintPenalties(curr).size(), curr, true,
                    getHttpServletRequest())).append("</DIV>").toString());
        sb.append("</td></tr></table><p><hr><p>\n\n");
        
        Html5Question.attachLibToSource(sb, getHttpServletRequest());
        
        cgi.put("testInHtml",sb.toString());
        // The next submit of this page carries actionID grade, which run routes to grade().
        hide("actionID","grade");
        fr.setContent(QUESTION_SHEET);
        // While a question is open, only grading and quit_save are enabled.
        fr.setActiveButton("MenuItem.actions.assignment.next",false);
        fr.setActiveButton("MenuItem.actions.tutorial.grade",true);
        fr.setActiveButton("MenuItem.actions.assignment.finishsession",false);
        fr.setActiveButton("MenuItem.actions.assignment.quit_save",true);
        fr.addStyleString(q.getEnv("global.style",""));
        fr.manage();
    }
}
