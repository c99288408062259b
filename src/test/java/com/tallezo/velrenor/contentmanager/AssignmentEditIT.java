package com.tallezo.velrenor.contentmanager;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import gateway.Assignment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import test.ModuleBrowser;

/**
 * The assignment editor in the fixture class: an assignment, plain and adaptive, is built from a
 * topic of a question bank loaded in the module editor and saved as a homework of its kind, which
 * the fixture's student (it-fixture.sql) takes. A dynamic question written in the source editor has
 * its first section graded, which opens the next, and shows its solution section; its preview is graded with the feedback of each section, and its hint shown.
 */
public class AssignmentEditIT {

    /**
     * A bank loaded in the module editor (its topics are sub-groups of the bank's group) gives the
     * assignment its question; the assignment is stored in the mode of its kind, and the student takes
     * it in the module of that mode.
     */
    private static void buildAndSave(boolean adaptive, Assignment.Mode mode, String module) throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        String bank = "Bank " + System.nanoTime();
        admin.upload("/modules/dbEdit.Upload", "file", bank, "qu.1.topic=\nArithmetic\n@\nqu.1.1.mode=\nFormula\n@\n"
                + "qu.1.1.name=\nSum\n@\nqu.1.1.question=\nOne plus one is\n@\nqu.1.1.answer=\n2\n@\nqu.2.topic=\nReview\n@\n");
        admin.post("/modules/dbEdit.AbsorbTopic", "i", "1", "actionID", "Import the selected questions", "from", "0", "qu", "0",
                "prefix", "Arithmetic");
        admin.get("/contentmanager/AssignmentEdit.do", "actionID", "New", "adaptive", String.valueOf(adaptive));
        Matcher group = Pattern.compile("<option value=\"(\\d+)\">" + bank + "</option>").matcher(admin.page);
        assertTrue(admin.page, admin.page.contains("id=\"assignmentForm\"") && group.find());
        admin.post("/contentmanager/AssignmentEdit.do", "actionID", "QBSelect", "questionGroupId", group.group(1));
        Matcher sum = Pattern.compile("<b>Arithmetic</b></li>\\s*<li><label><input type=\"checkbox\" name=\"selectedQuestions\" value=\"([0-9a-f-]{36})\"> Sum<")
                .matcher(admin.page);
        assertTrue(admin.page, sum.find() && admin.page.contains("<b>Review</b>"));
        admin.post("/contentmanager/AssignmentEdit.do", "actionID", "AddAsItems", "questionGroupId", group.group(1), "selectedQuestions",
                sum.group(1));
        assertTrue(admin.page, admin.page.contains("<li>Sum (weight 1, select 1)</li>"));
        String name = "IT assignment " + System.nanoTime();
        admin.post("/contentmanager/AssignmentEdit.do", "actionID", "Save", "questionGroupId", group.group(1), "name", name);
        assertTrue(admin.page, admin.page.contains("id=\"assignmentSaved\""));
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        Matcher testId = Pattern.compile("testId=(\\d+)\">" + name + "</a>").matcher(admin.page);
        assertTrue(admin.page, testId.find());
        Connection db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url"), "postgres", "");
        try {
            ResultSet rs = db.createStatement().executeQuery("SELECT policies FROM assignment_class WHERE id = " + testId.group(1));
            assertTrue(rs.next() && rs.getString(1).contains("mode=" + mode.ordinal() + "\n"));
        } finally {
            db.close();
        }
        ModuleBrowser student = new ModuleBrowser();
        student.open("/modules/test.Test", "className", student.className, "testName", "", "testId", testId.group(1));
        assertTrue(student.page, student.page.contains("/modules/" + module + "\"") && student.page.contains("One plus one is"));
    }

    @Test
    public void buildAndSaveAnAssignment() throws Exception {
        buildAndSave(false, Assignment.Mode.UNPROCTORED, "calveVex.QuestionSheet");
    }

    @Test
    public void buildAndSaveAnAdaptiveAssignment() throws Exception {
        buildAndSave(true, Assignment.Mode.ADAPTIVE_UNPROCTORED, "selroLin.QuestionSheet");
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
