package com.tallezo.velrenor.contentmanager;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The assignment editor in the fixture class: an assignment, plain and adaptive, is built from
 * questions of the fixture's question bank (it-fixture.sql) and saved, and the class lists it. A
 * dynamic question written in the source editor has its first section graded, which opens the next,
 * and shows its solution section; its preview is graded with the feedback of each section, and its hint shown.
 */
public class AssignmentEditIT {

    private static void buildAndSave(boolean adaptive) throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        admin.get("/contentmanager/AssignmentEdit.do", "actionID", "New", "adaptive", String.valueOf(adaptive));
        assertTrue(admin.page, admin.page.contains("id=\"assignmentForm\"") && admin.page.contains(">Fixture questions</option>"));
        admin.post("/contentmanager/AssignmentEdit.do", "actionID", "QBSelect", "questionGroupId", "9001");
        assertTrue(admin.page, admin.page.contains("value=\"c0000000-0000-4000-8000-000000009001\"> Speed"));
        admin.post("/contentmanager/AssignmentEdit.do", "actionID", "AddAsGroup", "questionGroupId", "9001", "addGroupName", "Two questions",
                "selectedQuestions", "c0000000-0000-4000-8000-000000009001", "selectedQuestions", "c0000000-0000-4000-8000-000000009003");
        assertTrue(admin.page, admin.page.contains("<li>Two questions (weight 1, select 1)</li>"));
        String name = "IT assignment " + System.nanoTime();
        admin.post("/contentmanager/AssignmentEdit.do", "actionID", "Save", "questionGroupId", "9001", "name", name);
        assertTrue(admin.page, admin.page.contains("id=\"assignmentSaved\""));
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        assertTrue(admin.page, admin.page.contains(name));
    }

    @Test
    public void buildAndSaveAnAssignment() throws Exception {
        buildAndSave(false);
    }

    @Test
    public void buildAndSaveAnAdaptiveAssignment() throws Exception {
        buildAndSave(true);
    }

    @Test
    public void gradeADynamicQuestionSection() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        admin.post("/qbeditor/SaveSource.do", "source", "mode=\nAdaptive Inline\n@\nname=\nIT dynamic\n@\nquestion=\n"
                + "Two plus two is <1>.<section.1>Three plus three is <2>.<section.2>Count on your fingers.<section.3>\n@\n"
                + "part.1.mode=\nFormula\n@\npart.1.answer=\n4\n@\npart.2.mode=\nFormula\n@\npart.2.answer=\n6\n@\n"
                + "section.3.solutionSection=\ntrue\n@\nhint.1=\nAdd two and two.\n@\n");
        Matcher saved = Pattern.compile("/class/questions/([0-9a-f-]{36})").matcher(admin.url.toString());
        assertTrue(admin.url + "\n" + admin.page, saved.find());
        admin.get("/rest/questions/" + saved.group(1) + "/latestrevision");
        Matcher revision = Pattern.compile("^\\{\"id\":(\\d+)").matcher(admin.page);
        assertTrue(admin.page, revision.find());
        String id = revision.group(1);
        admin.get("/contentmanager/DisplayQuestion.do", "actionID", "display", "questionId", id);
        Matcher version = Pattern.compile("name=\"version\" value=\"([^\"]*)\"").matcher(admin.page);
        assertTrue(admin.page, version.find() && !admin.page.contains("Three plus three"));
        String[] section = {"version", version.group(1), "indexId", id, "dynamicId", "0", "ans.0.type", "dynamic", "ans.0.length", "2",
                "ans.0.0.length", "1", "ans.0.0.0", "4", "studentAttempts", "0", "studentAttempts", "0", "correct", "false", "correct", "false"};
        admin.post("/contentmanager/DynamicGrader.do", concat(section, "index", "0", "questionStatus", "Verify"));
        assertTrue(admin.page, admin.page.contains("grading/correct_small.png") && admin.page.contains("Three plus three is"));
        admin.post("/contentmanager/DynamicGrader.do", concat(section, "index", "1", "questionStatus", "showSolution"));
        assertTrue(admin.page, admin.page.contains("Count on your fingers."));
        admin.post("/contentmanager/DisplayQuestion.do", concat(section, "actionID", "grade", "questionId", id));
        assertTrue(admin.page, admin.page.contains("class=\"dynamicFeedback\"") && admin.page.contains("Correct response:"));
        admin.get("/contentmanager/DisplayQuestion.do", "actionID", "wsGetHintsForAssignments", "questionId", id, "version", version.group(1));
        assertTrue(admin.page, admin.page.contains("<div id=\"hint\">Add two and two."));
    }

    private static String[] concat(String[] a, String... b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
