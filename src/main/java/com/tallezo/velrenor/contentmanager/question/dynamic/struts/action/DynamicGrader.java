/*
 * Grades one section of a dynamic inline question and renders the question table for the result
 * page, covering answer submission, hint display and solution display. The question comes from
 * getQuestionForDisplay, either loaded by id or taken from a question engine sent with the
 * request. The student's response and question version come from one of several places, chosen by
 * whether a question engine session is active, whether the student has an answer sheet, and the
 * assignment mode. Per-section correctness flags and attempt counts come from the form, are
 * updated for the current section, and go to createQuestionTable. The rendered markup, plus a
 * serialized response and question for the engine, are stored as request attributes.
 */
package com.tallezo.velrenor.contentmanager.question.dynamic.struts.action;

import com.tallezo.velrenor.contentmanager.assignment.struts.action.DisplayQuestionAction;
import com.tallezo.velrenor.contentmanager.question.dynamic.struts.actionform.DynamicGraderForm;
import com.tallezo.velrenor.gateway.Gateway;
import com.tallezo.velrenor.qbeditor.beans.DynamicSection;
import com.tallezo.velrenor.qbeditor.mathml.MathRenderer;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.PageManager;
import gateway.Student;
import gateway.question.DynamicInline;
import gateway.question.Question;
import gateway.question.Version;
import gateway.response.DynamicResponse;
import gateway.response.Response;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import server.cgi.CGIProperties;
import server.cgi.Cookie;

/**
 * The grader for the dynamic question.
 */
public class DynamicGrader extends Action {

    /**
     * Grades the dynamic questions when a student submits an answer.
     * Also when the student asks for hints or solutions, it returns the HTML file
     * of the questions.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DynamicGraderForm theForm = (DynamicGraderForm)form;
        // A "wsQuestionEngine" session attribute marks a question engine request, which takes the
        // response and version from the request and form rather than from a student's answer
        // sheet.
        boolean fromQE = (request.getSession().getAttribute("wsQuestionEngine") != null);
        int index;
        if (theForm.getQuestionStatus().equals("verifySolution")) {
            index = theForm.getSolutionIndex();
            if (fromQE) {
                String useMath = "gsUseMathEditor";
                String value = Cookie.getCookieValue(request.getCookies(), useMath, "false");
                request.setAttribute("useMathEditor", value);
            }
        } else {
            index = theForm.getIndex();
        }
        DynamicInline question = (DynamicInline) getQuestionForDisplay(theForm, request);
        // Showing the solution while still inside the question sections moves the index to
        // getNumOfQuestionSections(), the first section after them; for example, with 3 question
        // sections, index 1 becomes 3.
        if (index < question.getNumOfQuestionSections() && theForm.getQuestionStatus().equals("showSolution")) {
            index = question.getNumOfQuestionSections();
        }
        DynamicSection section = question.getSection(index);
	DynamicResponse resp = null;
	// Both arrays are sized to every section, question and solution alike, so any index chosen
	// above fits them.
	boolean[] correct = new boolean[question.getNumOfSections()];
	int[] studentAttempts = new int[question.getNumOfSections()];
        Version version;

	if (fromQE) {
	    resp = (DynamicResponse) Gateway.getResponse(request, 0);

            version = new Version(theForm.getVersion());

            if (resp != null) {
                // When no response comes back here, the attempt upgrade is skipped and null is
                // passed on to grading and rendering.
                resp.upgradeAttempts(section.getStart(), section.getEnd());
            }

            String supportJava = "supportJava";
            String value = Cookie.getCookieValue(request.getCookies(), supportJava, "unknown");
            value = value.toLowerCase();
            if (value.equals("false")) {
                // Only an explicit "false" cookie forces the one-dimensional display; a missing
                // cookie reads as "unknown" and leaves it unset.
                request.setAttribute("force1dDisplay", "true"); 
            }
	} else {
            CGIProperties cgi = new CGIProperties(request, response);
            Student student = (Student)(request.getSession().getAttribute("student"));
            String assignmentMode = request.getParameter("assignment_mode");
            int testId;
            try {
                testId = Integer.parseInt(request.getParameter("testId"));
            } catch (NumberFormatException e) {
                testId = 0;
            }
            AnswerSheet sheet;
            // Practice, tutorial and adaptive practice modes use the student's current sheet,
            // while other modes need a non-zero testId that matches an active test record.
            // Otherwise there is no sheet.
            if (student == null) {
                sheet = null;
            } else if (Assignment.Mode.PRACTICE.getName().equals(assignmentMode) ||
                       Assignment.Mode.TUTORIAL.getName().equals(assignmentMode) ||
                       Assignment.Mode.ADAPTIVE_PRACTICE.getName().equals(assignmentMode)) {
                sheet = student.getCurrent();
            } else if (testId != 0) {
                Student.ActiveTestRecord atr = student.getActive(testId);
                sheet = atr == null ? null : atr.getAnswerSheet();
            } else {
                sheet = null;
            }
            if (sheet == null) {
                resp = (DynamicResponse) Gateway.getResponse(request, 0);
                if (resp != null) {
                    resp.upgradeAttempts(section.getStart(), section.getEnd());
                }
                version = new Version(theForm.getVersion());
            } else if (Assignment.Mode.TUTORIAL.getName().equals(assignmentMode)) {
                resp = (DynamicResponse) Gateway.getResponse(request, 1);
                if (resp == null) {
                    // In tutorial mode, response slot 1 is tried first, then the response text
                    // carried in the "response" CGI property.
                    resp = (DynamicResponse)Response.getResponse(cgi.getProperty("response"));
                }
                resp.upgradeAttempts(section.getStart(), section.getEnd());
                int currQu = sheet.getSize()-1;
                version = sheet.getVersion(currQu);
            } else if (Assignment.Mode.MASTERY.getName().equals(assignmentMode)) {
                // The question being worked is taken to be the last one on the sheet.
                int currQu = sheet.getSize()-1;
                resp = (DynamicResponse) Gateway.getResponse(request, currQu);
                resp.upgradeAttempts(section.getStart(), section.getEnd());
                version = sheet.getVersion(currQu);
                try {
                    sheet.setResponse(currQu, resp);
                } catch (Exception e) {
                    resp = (DynamicResponse) Gateway.getResponse(request, 0);
                    resp.upgradeAttempts(section.getStart(), section.getEnd());
                    version = new Version(theForm.getVersion());
                }
                student.save();
            } else {
                PageManager pm = PageManager.getPageManager(sheet, 1, request);
                int currPage;
                if (sheet.getAssignment().isAdaptive()) {
                    // Adaptive assignments always grade the last question on the sheet; others use
                    // the page number from the "currPage" property, defaulting to page 0.
                    currPage = sheet.getSize()-1;
                } else {
                    currPage = Integer.parseInt(cgi.getProperty("currPage", "0"));
                }
                int pageIndex = 0;
                Enumeration<Integer> e = pm.getQuestionNumbers(currPage);
                while (e.hasMoreElements()) {
                    int i = e.nextElement().intValue();
                    // This picks the first question number on the page whose decimal text begins
                    // the dynamic id, for example 3 for "3_a". If none matches, pageIndex stays 0.
                    if (theForm.getDynamicId().startsWith(i+"")) {
                        pageIndex = i;
                        break;
                    }
                }
                resp = (DynamicResponse) Gateway.getResponse(request, pageIndex);
                resp.upgradeAttempts(section.getStart(), section.getEnd());
                version = sheet.getVersion(pageIndex);
                try {
                    sheet.setResponse(pageIndex, resp);
                } catch (Exception ex) {
		    resp = (DynamicResponse) Gateway.getResponse(request, 0);
                    resp.upgradeAttempts(section.getStart(), section.getEnd());
                    version = new Version(theForm.getVersion());
                }
                student.save();
            }
        }
        int initial = 0;
        if (!fromQE) {
            // Outside the question engine, a solution section keeps only the solution entries from
            // the form. With 3 question sections and index 4, copying starts at 3, so entries 0 to
            // 2 stay false and 0. The form arrays must be no longer than getNumOfSections().
            initial = index < question.getNumOfQuestionSections()? 0: question.getNumOfQuestionSections();
        }
	for (int i=initial; i<theForm.getCorrect().length; i++) {
	    correct[i] = theForm.getCorrect()[i];
	}
	for (int i=initial; i<theForm.getStudentAttempts().length; i++) {
	    studentAttempts[i] = theForm.getStudentAttempts()[i];
	}

	if (theForm.isNextSection()) {   // moving on to the next section: use the section's attempt count
		// Moving on sets the attempt count to the section's attempt count and writes it into the
		// response across the section's range. Otherwise this submission adds one attempt.
		studentAttempts[index] = section.getAttempts();
		if (resp != null) {
		    resp.fillAttempts(section.getStart(), section.getEnd(), studentAttempts[index]);
		}
	} else
		studentAttempts[index]++;

        // Grading runs after the attempt count is updated, so the table built next shows the new
        // count and result together.
        correct[index] = question.correct(resp, version, section);
	String out = question.createQuestionTable(theForm.getDynamicId(), resp, version, theForm.isShowHints(), 0, false, request, index, studentAttempts, correct, theForm.getQuestionStatus());
        request.setAttribute("dynamicQuestionOutput", MathRenderer.parse(out, 0).getQuestion());

        if (fromQE) {
            request.setAttribute("questionResponse", DisplayQuestionAction.serializeResponse(resp, request));
            request.setAttribute("questionDefinition", DisplayQuestionAction.serializeQuestion(question, false));
        }

        return mapping.findForward("success");
    }


    /**
     * Without a question engine session and with a positive form id, the question is loaded by id.
     * Otherwise it is the "wsQuestion" request attribute, or else it is deserialized from the
     * "questionDefinition" parameter, and a tolerance policy from 0 to 99 is kept in the request.
     * Every path calls initialize() before the question is returned.
     */
    private Question getQuestionForDisplay(DynamicGraderForm theForm, HttpServletRequest request) throws Exception {
        long questionId = theForm.getIndexId();
        Question question = null;
        if (request.getSession().getAttribute("wsQuestionEngine") == null && questionId >= 1) {
            question = Question.getQuestion(questionId);
        } else {
            question = (Question)request.getAttribute("wsQuestion");
            if (question ==  null) {
                Object qu = request.getParameter("questionDefinition");
                question = DisplayQuestionAction.deserializeQuestion(qu.toString(), request, true);
            }

            Object eztotolerance = request.getParameter("policyEztoTolerance");
            if (eztotolerance != null) {
                int t = Integer.parseInt(eztotolerance.toString());
                if (t >= 0 && t < 100) {
                    request.setAttribute("eztotolerance", t + ""); 
                }
            }
        }
        question.initialize();
        return question;
    }
}
