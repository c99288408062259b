/*
 * Runs a paged practice test for one student's answer sheet. init loads the current sheet, or
 * creates one, builds the page manager, reads currPage, and copies the responses posted for that
 * page into the sheet. run then dispatches on actionID to navigation, grading, detail views, hints
 * or quitting. Each handler fills cgi entries, sets the QuestionFrame's buttons and content
 * template, and calls manage. currPage, loadedPage and justLoaded are shared between init, run and
 * canGotoPage, which uses them to block revisiting answered pages when resubmission is off.
 */
package practiceTest;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.session.SessionManager;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.Grade;
import gateway.PageManager;
import gateway.question.Html5Question;
import gateway.question.Question;
import gateway.question.Version;
import gateway.response.Response;

import java.io.File;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import skin.QuestionFrame;

import viewRecord.ViewRecord;

public class QuestionSheet extends PracticeTest {
    /**
     * When this key is present in the request, init does not copy submitted responses into the
     * sheet.
     */
    private static final String NO_LOAD = "noLoad";
    
    /**
     * Templates resolved under the inherited PRACTICE_TEST directory and handed to the frame as
     * page content.
     */
    final static File QUESTION_SHEET = new File(PRACTICE_TEST, "questionSheet.html");
    final static File RESULT = new File(PRACTICE_TEST, "result.html");
    final static File ASSIGNMENT_DETAILS = new File(PRACTICE_TEST, "testDetails.html");

    private AnswerSheet sheet;
    /**
     * currPage is the page being shown, moved by back, next and goto; loadedPage keeps the page
     * that was current when the request arrived.
     */
    private int currPage;
    private int loadedPage;
    private QuestionFrame fr;
    /**
     * Set only in run's default branch, before showPage; it is passed to showGrades and read by
     * canGotoPage.
     */
    private boolean justLoaded = false;

    /**
     * Walks every page from 0 to lastPage and pairs each question tag with the next number from
     * that page's enumeration, so both must have the same count. It collects an unanswered message
     * or a format-error message per question and returns them wrapped by getMessageTable, or an
     * empty string.
     */
    private String getSyntaxReport() {
        String message = "";

        for (int p = 0; p <= pm.lastPage(); p++) {
            String[] questionTags = pm.getQuestionTags(p);
            Enumeration<Integer> qus = pm.getQuestionNumbers(p);
            for (int k = 0; k < questionTags.length; k++) {
                int i = qus.nextElement();
                Question qu = sheet.getQuestion(i);
                Version v = sheet.getVersion(i);
                // The question is initialized with its version first, so getMode and
                // getFormatErrors work against that version.
                qu.initialize(v);                
                // A missing response is reported only for questions whose mode is not "Null
                // Question". Other questions, including a null-mode one with no response, go to
                // the format check.
                if (sheet.getResponse(i) == null &&
                    !qu.getMode().equals("Null Question"))
                    message += getUnansweredQuestionMessage(p, questionTags[k]);
                else {
                    String formatErrors;
                    if ((formatErrors = qu.getFormatErrors(sheet.getResponse(i), 
                                                           v)) != null) {
                        message += getFormatErrorsMessage(p, questionTags[k], formatErrors);
                    }
                }
            }
        }
        
        // An empty result is what gradeAction takes to mean the sheet is ready to grade.
        if (message.length() > 0)
            return getMessageTable(message);
        else
            return "";
    }

    /**
     * Puts the grade report, exit text and an isGradeReported flag into cgi, then renders RESULT.
     * View-grade is switched off, and view-details stays on unless both answer and comment
     * feedback are NEVER.
     */
    private void grade() {
        cgi.put("result", Grade.getGrade(sheet).report());
        cgi.put("resultsPageText", sheet.getAssignment().getExitText());
        Assignment.FeedbackPolicy fbPolicy = getAssignment().getFeedbackPolicy();
        if (fbPolicy.isGradeReported()) {
            cgi.put("isGradeReported", "true");
        } else if (!fbPolicy.isGradeReported()) {
            cgi.put("isGradeReported", "false");
        }
        
        fr.setActiveButton("MenuItem.actions.assignment.viewgrade", false);
        if ((fbPolicy.getAnswerPolicy() == Assignment.FeedbackPolicy.FEEDBACK_TYPE.NEVER) &&
            (fbPolicy.getCommentPolicy() == Assignment.FeedbackPolicy.FEEDBACK_TYPE.NEVER)) {
            fr.setActiveButton("MenuItem.actions.assignment.viewdetails", false);            
        } else {
            fr.setActiveButton("MenuItem.actions.assignment.viewdetails", true);            
        }
        
        fr.setActiveButton("MenuItem.actions.practice.quit_save", true);
        fr.setModuleTitle(testName);
        fr.setContent(RESULT);

        fr.manage();
    }

    @Override
    public void init() {
        hide("assignment_mode", Assignment.Mode.PRACTICE.getName());
        super.init();

        // Reuses the student's current sheet; createTest is called only when there is none.
        sheet = student.getCurrent();

        if (sheet == null) {
            sheet = createTest();
        }

        pm = PageManager.getPageManager(sheet, 1, getHttpServletRequest());
        // A missing currPage parameter gives page 0; a non-numeric one makes parseInt throw
        // NumberFormatException.
        currPage = Integer.parseInt(cgi.getProperty("currPage", "0"));
        loadedPage = currPage;

        String action = cgi.getProperty( "actionID", "" );

        // Saves the answers typed on the page just shown into the sheet before any navigation or
        // grading, so they carry across pages.
        if (!(cgi.containsKey(NO_LOAD) || action.equals( "quit_save" ))) {

            Enumeration<Integer> e = pm.getQuestionNumbers(currPage);
            while(e.hasMoreElements()) {
                int i = e.nextElement();
                sheet.setResponse(i, super.getResponse(i));
            }
        }

        // Built only after sheet and pm are set, since the handlers in run all use it.
        fr = new QuestionFrame( (this) );
    }

    public void run() {
        String action = cgi.getProperty("actionID", "");

        // An empty or unrecognised actionID falls through to the final branch, which marks the
        // page as just loaded.
        if (action.equals("back"))            backAction();
        else if (action.equals("goto")) {
            // The goto parameter becomes both the field and the cgi currPage. A non-numeric value
            // makes parseInt throw.
            String gotoPage = (String)cgi.get("goto");
            currPage = Integer.parseInt(gotoPage);
            cgi.put("currPage", gotoPage);
            showPage();
        }
        else if (action.equals("next"))       nextAction();
        else if (action.equals("grade") ||
                 action.equals("viewgrade"))  gradeAction();
        else if (action.equals("viewdetails"))  detailsAction();
        else if (action.equals("showQuestion")) showQuestionAction();
        else if (action.equals("showAllQuestions")) showAllQuestionsAction();
        else if (action.equals(HINT_ACTION)) showHint(sheet);
        else if (action.equals("quit_save")) { // just quit, everything's been saved
          // For a request that SessionManager reports as an isBBSession, BB_logout is recorded in
          // the session before the close page is shown.
          if (SessionManager.isBBSession(getHttpServletRequest())) {
            getSession().setAttribute("BB_logout", "true" );
		}
          // A fresh frame replaces the one from init, and its only content is CLOSE_AND_REFOCUS.
          fr = new QuestionFrame( (this) );
          fr.setContent(CLOSE_AND_REFOCUS);
          fr.manage();
        }
        else {
            justLoaded = true;
            defaultAction();
        }
    }

    private void backAction() {
        // The pre-decrement also updates the field, clamped at 0. For example, currPage 3 becomes
        // 2, and currPage 0 stays 0.
        cgi.put("currPage", "" + ((currPage < 1) ? 0 : --currPage));
        showPage();
    }

    private void nextAction() {
        // Clamped at the last page, so next on page lastPage re-shows the same page.
        if (currPage < pm.lastPage())
            currPage++;

        cgi.put("currPage", "" + currPage);
        showPage();
    }

    private void gradeAction() {

        // Every question gets a version generated before grading or the syntax check, both of
        // which read sheet versions.
        for (int i = 0; i < sheet.getSize(); i++)
            sheet.generateVersion(i);

        // really-grade=true skips the syntax report and grades as the sheet stands.
        if (cgi.getProperty("really-grade", "false").equals("true"))
            grade();
        else {
            String syntaxReport;

            if ((syntaxReport = getSyntaxReport()).length() == 0)
                grade();
            else {
                cgi.put("message", syntaxReport);
                hide("currPage", "" + (currPage + 1), false);
                fr.setModuleTitle(testName);
                fr.setContent(SYNTAX_REPORT);
                fr.setActiveButton("MenuItem.actions.assignment.back", true);
                fr.setActiveButton("MenuItem.actions.assignment.next", false);
                fr.setActiveButton("MenuItem.actions.assignment.goto", true);
                cgi.put("pageDescription", getPageDescriptionList());
                fr.setActiveButton("MenuItem.actions.assignment.grade", true);
                fr.setActiveButton("MenuItem.actions.practice.quit_save", true);
                fr.manage();
            }
        }
    }

    /**
     * With true, details for all questions are built. Otherwise the question index comes from the
     * show parameter, and parseInt throws if it is absent or not numeric.
     */
    private void addDetails(boolean multipleQuestions) {
        StringBuffer sb = new StringBuffer();
        if (multipleQuestions) {
            sb.append(ViewRecord.displayAllQuestionDetails(sheet));
        } else {
            int i = Integer.parseInt(cgi.getProperty("show"));
            sb.append(ViewRecord.displayQuestionDetails(i, sheet));
        }
        Html5Question.attachLibToSource(sb, pm.getRequest());
        cgi.put("details", sb.toString());
    }

    private void detailsAction() {
        addDetails(true);

        // Adds really-grade=true as a hidden value, the flag gradeAction checks to skip the syntax
        // report.
        hide("really-grade", "true");
        deliverAssignmentDetails();
}

    private void showQuestionAction() {
        addDetails(false);
        deliverAssignmentDetails();
    }

    private void showAllQuestionsAction() {
        addDetails(true);
        deliverAssignmentDetails();
    }

    /**
     * Shared ending for the three detail handlers: switches view-grade on and view-details off,
     * and renders ASSIGNMENT_DETAILS.
     */
    private void deliverAssignmentDetails() {
        fr.setModuleTitle(testName);
        fr.setActiveButton("MenuItem.actions.assignment.viewgrade", true);
        fr.setActiveButton("MenuItem.actions.assignment.viewdetails", false);
        fr.setActiveButton("MenuItem.actions.practice.quit_save", true);
        fr.setContent(ASSIGNMENT_DETAILS);
        fr.manage();
    }

    private void defaultAction() {
        showPage();
    }

    /**
     * When canGotoPage allows it, builds the page HTML from the header, one row per question and
     * the footer, and sets the navigation buttons. Otherwise it calls die.
     */
    private void showPage() {
        if (canGotoPage( currPage )) {
            cgi.put("module title", pm.getTitle(currPage));
            cgi.put("moduleShortName", pm.getShortTitle());

            StringBuffer sb = new StringBuffer(pm.getHeader(currPage));
            cgi.put("thisPageContains", pm.getPageDescription(currPage, 1));

            // Current grades are shown only when the assignment policy asks for them.
            if (sheet.getAssignment().getPolicy().isShowCurrentGrade()) {
                showGrades(sheet, justLoaded, currPage);
            }

            // tag and qu are indexed together in the loop, one entry per question on the page.
            String[] tag = pm.getQuestionTags(currPage);
            String[] qu = pm.getQuestions(currPage, false);

            boolean showHowDidIDo = false;
            if (sheet.getAssignment().isInSessionGradeReported() && pm.pageContainsResponseArea(currPage)) {
              showHowDidIDo = true;
            }

            for (int i = 0; i < tag.length; ++i) {
              sb.append("<div class='row section'>");
              sb.append("<div class='span3 sectionName'>");
              sb.append(tag[i]);
              // Help links come from the request attribute and are repeated in every question's
              // tag column.
              sb.append(getQuestionHelp(cgi.getRequest()));
              if (showHowDidIDo) {
                sb.append("<ul><li>");
                sb.append("<a href='javascript:doInSessionFeedback()'>");
                sb.append(MessageUtils.getMessage("QuestionSheet.HowDidIDo.Label"));
                sb.append("</a></li></ul>");
              }
              sb.append("</div>");
              sb.append("<div class='span9 sectionMain'>");
              sb.append(qu[i]);
              sb.append("</div>");
              sb.append("</div>");              
            }

            String footer = pm.getFooter(currPage);

            if (footer != null)
                sb.append(footer);
            Html5Question.attachLibToSource(sb, pm.getRequest());
            
            // Back is disabled on page 0 and next on the last page, matching the clamps in
            // backAction and nextAction.
            if (currPage == 0)
                fr.setActiveButton("MenuItem.actions.assignment.back", false);
            else
                fr.setActiveButton("MenuItem.actions.assignment.back", true);

            if (currPage == pm.lastPage())
                fr.setActiveButton("MenuItem.actions.assignment.next", false);
            else
                fr.setActiveButton("MenuItem.actions.assignment.next", true);

            fr.setActiveButton("MenuItem.actions.assignment.goto", true);
            fr.setActiveButton("MenuItem.actions.assignment.grade", true);
            fr.setActiveButton("MenuItem.actions.practice.quit_save", true);

            cgi.put("testInHtml", sb.toString());
            cgi.put("pageDescription", getPageDescriptionList());

            hide("currPage", false);
            hide("goto", "" + currPage);

            // Draw the page!
            fr.setContent(QUESTION_SHEET);
            // Page-specific CSS from the page manager is added after the content is set, just
            // before rendering.
            fr.addStyleString(pm.getCSS(currPage));
            fr.manage();
        }
        else
            die("You cannot view questions that you have already answered");
    }

    /**
     * Builds the HTML list of help links stored in the request's
     * "helpLinks" attribute, or an empty string if there are none.
     * @param request - the current request
     */
    public static String getQuestionHelp(HttpServletRequest request) {
       // The attribute is cast unchecked, so it must hold a List of String arrays.
       Object current = request.getAttribute("helpLinks");
       if(current == null) {
          return "";
       }
       List<String[]> links = (List<String[]>) current;
       return displayHelpLinks(links);
    }


    /**
     * Each link array is read by position: [0] link text, [1] href, [2] CSS class, [3] data-input
     * value. Every array needs at least four elements. For example, {"Tips","t.html","help","x"}
     * gives <li><a class='help' href='t.html' data-input='x'>Tips</a></li>.
     */
    private static String displayHelpLinks(List<String[]> links) {
       StringBuilder sb = new StringBuilder("<ul class='unstyled'>");
       for (String[] curLink : links) {
          sb.append("<li><a class='").append(curLink[2]).append("' href='").append(curLink[1]).append("' data-input='").append(curLink[3]).append("'>").append(curLink[0]).append("</a></li>");
       }
       sb.append("</ul>");
       return sb.toString();
    }

    private boolean canGotoPage( int newPage )
    {
        Assignment asgn = getAssignment();
        // The access test runs before every page display, whatever the outcome of the checks
        // below.
        doAccessTest( asgn );

        // Without resubmission, a page other than loadedPage, or any page on a fresh load, is
        // allowed only while the sheet has no response at index newPage. For example, with
        // loadedPage 2, moving to 3 with a stored response returns false and showPage dies.
        if (!sheet.getAssignment().getPolicy().isAllowResubmitQuestion() && ((newPage != loadedPage) || justLoaded)) {
            Response response = sheet.getResponse(newPage);
            if (response == null)
                return true;
            else
                return false;
        }
        else
            return true;
    }
}
