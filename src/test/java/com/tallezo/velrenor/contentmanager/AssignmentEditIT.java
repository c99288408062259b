/*
 * Drives the assignment editor through WebBrowser sessions for the admin, instructor and a
 * role-limited student, then takes the saved assignment as the student through ModuleBrowser,
 * checking HTML markers and, over JDBC at velrenor.jdbc.url, the stored rows. buildAndSave is the
 * shared path: upload a bank, import its topic, select the question, save, find the test id on the
 * class homepage, check the stored mode and open the test as the student. limitedHomework then
 * edits that assignment's policies as the instructor. Banks and assignments get nanoTime names so
 * repeated runs do not clash, and direct database changes are undone in finally blocks.
 */
package com.tallezo.velrenor.contentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import gateway.Assignment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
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
     * Both the page fetched for New and Edit and the target that each submit posts to.
     */
    private static final String EDIT = "/contentmanager/AssignmentEdit.do";

    /**
     * A bank loaded in the module editor (its topics are sub-groups of the bank's group) gives the
     * assignment its question; the assignment is stored in the mode of its kind, and the student takes
     * it in the module of that mode. Returns its assignment class id.
     */
    private static String buildAndSave(boolean adaptive, Assignment.Mode mode, String module) throws Exception {
        // The fixture class's homepage is opened before the upload and editor requests, none of
        // which pass a class id.
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        // The unique bank name is later found again as an option label of the editor's
        // question-group list.
        String bank = "Bank " + System.nanoTime();
        // Records take the form key=, value, @: topic qu.1 "Arithmetic" holds the Formula question
        // "Sum" with answer 2 and one named hint, and topic qu.2 "Review" holds no question.
        admin.upload("/modules/dbEdit.Upload", "file", bank, "qu.1.topic=\nArithmetic\n@\nqu.1.1.mode=\nFormula\n@\n"
                + "qu.1.1.name=\nSum\n@\nqu.1.1.question=\nOne plus one is\n@\nqu.1.1.answer=\n2\n@\nqu.1.1.hint.1=\nCount.\n@\n"
                + "qu.1.1.hint.1.name=\nA hint\n@\nqu.2.topic=\nReview\n@\n");
        // The import is posted with the button's label as actionID and prefix "Arithmetic".
        admin.post("/modules/dbEdit.AbsorbTopic", "i", "1", "actionID", "Import the selected questions", "from", "0", "qu", "0",
                "prefix", "Arithmetic");
        // adaptive chooses whether the new assignment is plain or adaptive.
        admin.get("/contentmanager/AssignmentEdit.do", "actionID", "New", "adaptive", String.valueOf(adaptive));
        // The option's value is the questionGroupId selected next; find() must succeed before
        // group(1) can be read.
        Matcher group = Pattern.compile("<option value=\"(\\d+)\">" + bank + "</option>").matcher(admin.page);
        assertTrue(admin.page, admin.page.contains("id=\"assignmentForm\"") && group.find());
        // Each submit posts assignmentForm to EDIT with the given pairs; actionID picks the editor
        // step.
        admin.submit("assignmentForm", EDIT, "actionID", "QBSelect", "questionGroupId", group.group(1));
        // The Sum checkbox must come right after the Arithmetic heading, and its value is a
        // 36-character id of hex digits and dashes; the empty Review heading must be listed too.
        Matcher sum = Pattern.compile("<b>Arithmetic</b></li>\\s*<li><label><input type=\"checkbox\" name=\"selectedQuestions\" value=\"([0-9a-f-]{36})\"> Sum<")
                .matcher(admin.page);
        assertTrue(admin.page, sum.find() && admin.page.contains("<b>Review</b>"));
        admin.submit("assignmentForm", EDIT, "actionID", "AddAsItems", "selectedQuestions", sum.group(1));
        // The added question is summarised with weight 1 and select 1.
        assertTrue(admin.page, admin.page.contains("<li>Sum (weight 1, select 1)</li>"));
        String name = "IT assignment " + System.nanoTime();
        admin.submit("assignmentForm", EDIT, "actionID", "Save", "name", name);
        assertTrue(admin.page, admin.page.contains("id=\"assignmentSaved\""));
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        // The homepage link's text is the assignment name and its testId parameter is the
        // assignment class id returned.
        Matcher testId = Pattern.compile("testId=(\\d+)\">" + name + "</a>").matcher(admin.page);
        assertTrue(admin.page, testId.find());
        Connection db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url"), "postgres", "");
        try {
            // The policies text must hold a line "mode=" followed by the ordinal of the expected
            // mode; the trailing newline keeps, for example, mode=1 from matching mode=12.
            ResultSet rs = db.createStatement().executeQuery("SELECT policies FROM assignment_class WHERE id = " + testId.group(1));
            assertTrue(rs.next() && rs.getString(1).contains("mode=" + mode.ordinal() + "\n"));
        } finally {
            db.close();
        }
        ModuleBrowser student = new ModuleBrowser();
        // The test page must name the module of the mode, e.g. /modules/calveVex.QuestionSheet,
        // and show the question.
        student.open("/modules/test.Test", "className", student.className, "testName", "", "testId", testId.group(1));
        assertTrue(student.page, student.page.contains("/modules/" + module + "\"") && student.page.contains("One plus one is"));
        return testId.group(1);
    }

    /**
     * A homework of buildAndSave, opened by the instructor from the class's assignment list and saved
     * with a description, hints shown, 2 attempts, 30 minutes and an end.
     */
    private static String limitedHomework(WebBrowser instructor, long end) throws Exception {
        // The homework is always a plain UNPROCTORED one.
        String testId = buildAndSave(false, Assignment.Mode.UNPROCTORED, "calveVex.QuestionSheet");
        instructor.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        instructor.get("/contentmanager/AssignmentList.do");
        // The list's edit link carries &amp; because it is written inside HTML.
        String edit = "/contentmanager/AssignmentEdit.do?actionID=Edit&amp;assignmentId=" + testId + "\"";
        assertTrue(instructor.page, instructor.page.contains(edit));
        instructor.get(EDIT, "actionID", "Edit", "assignmentId", testId);
        // The editor reopens with modeOrdinal "1" for this homework.
        assertEquals(instructor.page, "1", instructor.form("assignmentForm").get("modeOrdinal"));
        // endDate is posted as milliseconds.
        instructor.submit("assignmentForm", EDIT, "actionID", "Save", "description", "Sums to practise", "hintsShown", "true",
                "maxAttempts", "2", "timeLimit", "30", "endDate", String.valueOf(end));
        assertTrue(instructor.page, instructor.page.contains("id=\"assignmentSaved\""));
        return testId;
    }

    private static WebBrowser instructor() throws Exception {
        WebBrowser instructor = new WebBrowser();
        instructor.post("/login/login.do", "login", "instructor", "password", "instructor");
        return instructor;
    }

    @Test
    public void editAHomeworksPoliciesAndOpenItAgain() throws Exception {
        // Now rounded down to a whole minute, plus 7 days of 10080 minutes, back in milliseconds;
        // e.g. 1000000123 ms gives minute 16666, then 26746, so 1604760000. The form's endDate is
        // later compared to this exact value.
        long end = (System.currentTimeMillis() / 60000 + 7 * 24 * 60) * 60000;
        WebBrowser instructor = instructor();
        String testId = limitedHomework(instructor, end);
        instructor.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        // .*? stops at the first </tr> after the link, so only that row is checked; without (?s)
        // the row must sit on one line.
        Matcher row = Pattern.compile("testId=" + testId + "\">.*?</tr>").matcher(instructor.page);
        // The row must link the policies page, show the description and an end, and count 0 of 2
        // attempts.
        assertTrue(instructor.page, row.find() && row.group().contains("test.ShowPolicies") && row.group().contains("Sums to practise")
                && row.group().contains("Before ") && row.group().contains("0 / 2"));
        instructor.get("/modules/test.ShowPolicies", "className", WebBrowser.fixture("velrenor.class"), "testId", testId);
        assertTrue(instructor.page, instructor.page.contains("30 minutes") && instructor.page.contains("fewer than 2 time(s)"));
        instructor.get(EDIT, "actionID", "Edit", "assignmentId", testId);
        Map<String, String> fields = instructor.form("assignmentForm");
        assertTrue(instructor.page, "Sums to practise".equals(fields.get("description")) && "true".equals(fields.get("hintsShown"))
                && "2".equals(fields.get("maxAttempts")) && "30".equals(fields.get("timeLimit"))
                && String.valueOf(end).equals(fields.get("endDate")) && instructor.page.contains("<li>Sum (weight 1, select 1)</li>"));
    }

    @Test
    public void aThirdAttemptIsRefused() throws Exception {
        // The end is an hour away, so the homework is still open for the attempts below.
        String testId = limitedHomework(instructor(), System.currentTimeMillis() + 3600000);
        ModuleBrowser student = new ModuleBrowser();
        // maxAttempts is 2, so both of these attempts are allowed.
        for (int i = 0; i < 2; i++) {
            // the first test, which buildAndSave opened before the limits were set, goes on without a time limit
            student.open("/modules/test.Test", "className", student.className, "testName", "", "testId", testId);
            // hintsShown "true" puts hint links on the sheet.
            assertTrue(student.page, student.page.contains("javascript:hint(") && (i == 0 || student.page.contains("Time remaining")));
            // The answer 2 earns the one point of the single question.
            assertTrue(student.page, student.act("grade", "really-grade", "true", "ans.0.0", "2").contains("Your grade: 1 out of 1"));
        }
        student.open("/modules/test.Test", "className", student.className, "testName", "", "testId", testId);
        // The third open gets the attempts policy text instead of the question.
        assertTrue(student.page, student.page.contains("fewer than 2 time(s)") && !student.page.contains("One plus one is"));
    }

    @Test
    public void buildAndSaveAnAssignment() throws Exception {
        buildAndSave(false, Assignment.Mode.UNPROCTORED, "calveVex.QuestionSheet");
    }

    /** A class member whose role may view the class's assignments but not create one has the editor's Save refused. */
    @Test
    public void aMemberWhoOnlyViewsAssignmentsCannotSaveOne() throws Exception {
        // Selects the fixture student's membership row in the fixture class.
        String cid = WebBrowser.fixture("velrenor.cid");
        String where = " WHERE classid = " + cid + " AND userid = " + WebBrowser.fixture("velrenor.student.id");
        Connection db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url"), "postgres", "");
        try {
            // Role 9903 sets viewassignment among the listed privilege columns and nothing else.
            db.createStatement().executeUpdate("INSERT INTO roleprivileges (id, name, description, roletype, viewassignment)"
                    + " VALUES (9903, 'Viewer', 'Viewer', 1, true)");
            db.createStatement().executeUpdate("UPDATE user_classes SET roleid = 9903" + where);
            // Logs in as the fixture student, now holding role 9903.
            WebBrowser viewer = WebBrowser.student();
            viewer.get("/modules/ClassHomepage.do", "cid", cid);
            viewer.get(EDIT, "actionID", "New", "adaptive", "false");
            String name = "Viewer assignment " + System.nanoTime();
            viewer.submit("assignmentForm", EDIT, "actionID", "Save", "name", name);
            assertTrue(viewer.page, viewer.page.contains("id=\"authorizationError\""));
            // The refused save must leave no assignment of that name.
            ResultSet rs = db.createStatement().executeQuery("SELECT count(*) FROM assignment WHERE name = '" + name + "'");
            assertTrue(rs.next() && rs.getInt(1) == 0);
        } finally {
            // Even when an assertion fails, the student's role id is set to 4 and role 9903
            // removed.
            db.createStatement().executeUpdate("UPDATE user_classes SET roleid = 4" + where);
            db.createStatement().executeUpdate("DELETE FROM roleprivileges WHERE id = 9903");
            db.close();
        }
    }

    @Test
    public void buildAndSaveAnAdaptiveAssignment() throws Exception {
        buildAndSave(true, Assignment.Mode.ADAPTIVE_UNPROCTORED, "selroLin.QuestionSheet");
    }

    /**
     * The exit rule and the branch-complete action saved in the editor are shown again on Edit, and end
     * the student's test: its one question is used again until two were seen, then the test is graded.
     */
    @Test
    public void anAdaptiveAssignmentEndsOnTheExitRuleSavedInTheEditor() throws Exception {
        // The adaptive assignment is saved to end after two questions seen, with branchComplete
        // set to "1".
        String testId = buildAndSave(true, Assignment.Mode.ADAPTIVE_UNPROCTORED, "selroLin.QuestionSheet");
        WebBrowser instructor = instructor();
        instructor.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        instructor.get(EDIT, "actionID", "Edit", "assignmentId", testId);
        instructor.submit("assignmentForm", EDIT, "actionID", "Save", "exitOnQuestionsSeen", "true", "exitQuestionsSeen", "2",
                "branchComplete", "1");
        assertTrue(instructor.page, instructor.page.contains("id=\"assignmentSaved\""));
        instructor.get(EDIT, "actionID", "Edit", "assignmentId", testId);
        Map<String, String> fields = instructor.form("assignmentForm");
        assertTrue(instructor.page, "true".equals(fields.get("exitOnQuestionsSeen")) && "2".equals(fields.get("exitQuestionsSeen"))
                && "1".equals(fields.get("branchComplete")));
        ModuleBrowser student = new ModuleBrowser();
        student.open("/modules/test.Test", "className", student.className, "testName", "", "testId", testId);
        // After the first answer the same question is shown again, now as the second question,
        // ans.1.0.
        assertTrue(student.page, student.act("next", "ans.0.0", "2").contains("One plus one is"));
        // Two questions have been seen, so the next step grades the test: 2 out of 2.
        assertTrue(student.page, student.act("next", "ans.1.0", "2").contains("Your grade: 2 out of 2"));
    }

    @Test
    public void gradeADynamicQuestionSection() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        // The source puts the blanks <1> and <2> and the markers <section.1> to <section.3> in the
        // question; part 1 expects 4, part 2 expects 6, section 3 is the solution section and hint
        // 1 is attached.
        admin.post("/qbeditor/SaveSource.do", "source", "mode=\nAdaptive Inline\n@\nname=\nIT dynamic\n@\nquestion=\n"
                + "Two plus two is <1>.<section.1>Three plus three is <2>.<section.2>Count on your fingers.<section.3>\n@\n"
                + "part.1.mode=\nFormula\n@\npart.1.answer=\n4\n@\npart.2.mode=\nFormula\n@\npart.2.answer=\n6\n@\n"
                + "section.3.solutionSection=\ntrue\n@\nhint.1=\nAdd two and two.\n@\n");
        // Saving redirects to a URL ending in /class/questions/ and the question's 36-character
        // id, read from admin.url.
        Matcher saved = Pattern.compile("/class/questions/([0-9a-f-]{36})").matcher(admin.url.toString());
        assertTrue(admin.url + "\n" + admin.page, saved.find());
        admin.get("/rest/questions/" + saved.group(1) + "/latestrevision");
        // The latest-revision JSON starts with the numeric id that the contentmanager pages take
        // as questionId.
        Matcher revision = Pattern.compile("^\\{\"id\":(\\d+)").matcher(admin.page);
        assertTrue(admin.page, revision.find());
        String id = revision.group(1);
        admin.get("/contentmanager/DisplayQuestion.do", "actionID", "display", "questionId", id);
        Matcher version = Pattern.compile("name=\"version\" value=\"([^\"]*)\"").matcher(admin.page);
        // The display has a hidden version field and must not yet show section 2's text.
        assertTrue(admin.page, version.find() && !admin.page.contains("Three plus three"));
        // Fields shared by each grading post: the first part answered 4, and studentAttempts and
        // correct given two values each.
        String[] section = {"version", version.group(1), "indexId", id, "dynamicId", "0", "ans.0.type", "dynamic", "ans.0.length", "2",
                "ans.0.0.length", "1", "ans.0.0.0", "4", "studentAttempts", "0", "studentAttempts", "0", "correct", "false", "correct", "false"};
        // Verify on section index 0 marks the answer correct and reveals section 2.
        admin.post("/contentmanager/DynamicGrader.do", concat(section, "index", "0", "questionStatus", "Verify"));
        assertTrue(admin.page, admin.page.contains("grading/correct_small.png") && admin.page.contains("Three plus three is"));
        // showSolution on section index 1 returns the solution section's text.
        admin.post("/contentmanager/DynamicGrader.do", concat(section, "index", "1", "questionStatus", "showSolution"));
        assertTrue(admin.page, admin.page.contains("Count on your fingers."));
        // Grading the same fields through DisplayQuestion gives the feedback block with the
        // correct response.
        admin.post("/contentmanager/DisplayQuestion.do", concat(section, "actionID", "grade", "questionId", id));
        assertTrue(admin.page, admin.page.contains("class=\"dynamicFeedback\"") && admin.page.contains("Correct response:"));
        // The hints action returns hint 1 in the div with id hint.
        admin.get("/contentmanager/DisplayQuestion.do", "actionID", "wsGetHintsForAssignments", "questionId", id, "version", version.group(1));
        assertTrue(admin.page, admin.page.contains("<div id=\"hint\">Add two and two."));
    }

    /**
     * Returns a new array with a's items followed by b's; copyOf pads with nulls that arraycopy
     * then fills, and a itself is left unchanged, so section can be reused for each post.
     */
    private static String[] concat(String[] a, String... b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
