package gateway.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.tallezo.velrenor.web.WebBrowser;

import test.ModuleBrowser;

/**
 * Questions answered in a homework of the fixture (it-fixture.sql): a dynamic question section by
 * section, as its script modules/scripts/ajax.js posts each section to the grader and puts the
 * returned block in place, with its guided solution, or after an empty attempt; an essay typed in its text
 * box, which the instructor sees; a clickable image, whose applet sends the
 * click to the click handler before the page is graded; a hint seen in a homework, whose penalty
 * its grade takes.
 */
public class QuestionPagesIT {

    private static final Pattern INPUT = Pattern.compile("<input[^>]*>");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern VALUE = Pattern.compile("value=\"([^\"]*)\"");

    /** The page's fields as ajax.js posts them (no buttons, no disabled fields), with the given values. */
    public static String[] fields(String page, String... values) {
        List<String> params = new ArrayList<String>();
        for (Matcher input = INPUT.matcher(page); input.find();) {
            Matcher name = NAME.matcher(input.group());
            Matcher value = VALUE.matcher(input.group());
            if (name.find() && !input.group().contains("disabled") && !input.group().contains("\"button\"")) {
                params.add(name.group(1));
                params.add(value.find() ? value.group(1) : "");
            }
        }
        for (int i = 0; i < values.length; i += 2) {
            int at = params.indexOf(values[i]);
            if (at >= 0 && at % 2 == 0) {
                params.set(at + 1, values[i + 1]);
            } else {
                params.add(values[i]);
                params.add(values[i + 1]);
            }
        }
        return params.toArray(new String[params.size()]);
    }

    /** Verifies the current section with this answer and puts the returned block in the page. */
    private static String verify(ModuleBrowser b, String page, String answerField, String answer) throws Exception {
        int start = page.indexOf("<div id=\"dynamicQuestion0\">") + "<div id=\"dynamicQuestion0\">".length();
        int end = page.indexOf("</div><div id=\"guidedSolution\"");
        String block = b.open("/contentmanager/DynamicGrader.do", fields(page, answerField, answer, "questionStatus", "Verify",
            "nextSection", "false"));
        block = block.substring(block.indexOf("<div id=\"dynamicQuestion\">") + "<div id=\"dynamicQuestion\">".length(),
            block.lastIndexOf("</div>"));
        return page.substring(0, start) + block + page.substring(end);
    }

    @Test
    public void answerADynamicQuestionSectionBySection() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("DYNAMIC_HOMEWORK");
        assertTrue(page, page.contains("modules/scripts/ajax.js") && page.contains("Two plus two is")
            && !page.contains("Three plus three is"));
        page = verify(b, page, "ans.0.0.0", "4");
        assertTrue(page, page.contains("correct_small.png") && page.contains("Three plus three is"));
        b.page = page;
        assertTrue(b.page, b.act("grade", "really-grade", "true").contains("Your grade: 0.5 out of 1"));

        page = verify(b, b.start("DYNAMIC_HOMEWORK"), "ans.0.0.0", "4");
        page = verify(b, page, "ans.0.1.0", "6");
        // the first section, shown disabled, keeps its answer though the form no longer posts it
        assertTrue(page, page.contains("value=\"4\" disabled") && page.contains("value=\"6\" disabled"));
        String solution = b.open("/contentmanager/DynamicGrader.do", fields(page, "questionStatus", "showSolution"));
        assertTrue(solution, solution.contains("Count on your fingers."));
        b.page = page;
        assertTrue(b.page, b.act("grade", "really-grade", "true").contains("Your grade: 1 out of 1"));
    }

    @Test
    public void verifyAnEmptySectionThenAnswerTheNext() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        // the empty attempt uses up the first section's one attempt; the question goes on to the second
        String page = verify(b, b.start("DYNAMIC_HOMEWORK"), "ans.0.0.0", "");
        assertTrue(page, page.contains("Three plus three is") && !page.contains("Syntax error"));
        b.page = verify(b, page, "ans.0.1.0", "6");
        assertTrue(b.page, b.act("grade", "really-grade", "true").contains("Your grade: 0.5 out of 1"));
    }

    /** The block that DynamicGrader returns, as ajax.js takes it. */
    private static String block(String answer) {
        return answer.substring(answer.indexOf("<div id=\"dynamicQuestion\">") + "<div id=\"dynamicQuestion\">".length(),
            answer.lastIndexOf("</div>"));
    }

    @Test
    public void skipASectionAndTakeTheNextStepOfASolution() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        admin.post("/qbeditor/SaveSource.do", "source", "mode=\nAdaptive Inline\n@\nname=\nIT skip\n@\nquestion=\nTwo plus two is <1>."
            + "<section.1>Add one to one: <2>.<section.2>Then add two to two: <3>.<section.3>\n@\npart.1.mode=\nFormula\n@\n"
            + "part.1.answer=\n4\n@\npart.2.mode=\nFormula\n@\npart.2.answer=\n2\n@\npart.3.mode=\nFormula\n@\npart.3.answer=\n4\n@\n"
            + "section.1.attempts=\n3\n@\nsection.1.allowSkip=\ntrue\n@\nsection.2.solutionSection=\ntrue\n@\nsection.2.attempts=\n3\n@\n"
            + "section.3.solutionSection=\ntrue\n@\n");
        Matcher uid = Pattern.compile("/class/questions/([0-9a-f-]{36})").matcher(admin.url.toString());
        assertTrue(admin.url + "\n" + admin.page, uid.find());
        String id = admin.get("/rest/questions/" + uid.group(1) + "/latestrevision").replaceAll("(?s)^\\{\"id\":(\\d+).*", "$1");
        String page = admin.get("/contentmanager/DisplayQuestion.do", "actionID", "display", "questionId", id);
        assertTrue(page, page.contains("javascript:skipSection(0,2);"));
        // Skip sets the section's attempts field to 2, though no attempt was posted, and moves on
        String grader = "/contentmanager/DynamicGrader.do";
        String block = block(admin.post(grader, fields(page, "ans.0.0.0", "5", "ans.0.0.attempts", "2", "nextSection", "true")));
        assertTrue(block, block.contains("name=\"ans.0.0.attempts\" id=\"ans.0.0.attempts\" value=\"3\"") && !block.contains("Syntax error"));
        page = page.substring(0, page.indexOf("<div id=\"dynamicQuestion0\">") + "<div id=\"dynamicQuestion0\">".length()) + block
            + page.substring(page.indexOf("</div><div id=\"guidedSolution\""));
        String solution = block(admin.post(grader, fields(page, "questionStatus", "showSolution")));
        assertTrue(solution, solution.contains("Add one to one"));
        int at = page.indexOf(">", page.indexOf("<div id=\"guidedSolution\"")) + 1;
        page = page.substring(0, at) + solution + page.substring(page.indexOf("</div><script>", at));
        // Next step gives up the step's attempts left
        block = block(admin.post(grader, fields(page, "ans.0.1.0", "3", "questionStatus", "verifySolution", "nextSection", "true")));
        assertTrue(block, block.contains("Then add two to two") && !block.contains("Syntax error"));
        // the class's questions not in a group are as they were
        admin.send("DELETE", "/rest/questions/" + uid.group(1) + "?source=class");
    }

    @Test
    public void answerAnEssayInItsTextBox() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        b.start("ESSAY_HOMEWORK");
        String essay = "Round " + System.nanoTime();
        // the page posts its hidden ans.0.value, which no script fills, and the text box the student typed in
        b.act("grade", "really-grade", "true", "ans.0.value", "", "ans.0.textarea", essay);
        WebBrowser instructor = WebBrowser.admin();
        instructor.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        instructor.get("/gradebook/QuestionStatistics.do", "reset.panel", "true");
        // the fixture's essay homework has the same class and content id
        instructor.get("/gradebook/QuestionDetails.do", "asgnIds", WebBrowser.fixture("velrenor.testId.ESSAY_HOMEWORK"), "quGroup", "0",
            "quRef", "0");
        assertTrue(instructor.page, instructor.page.contains("<td>" + essay + "</td>"));
    }

    @Test
    public void seeAHintInAHomeworkAndTakeItsPenalty() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("DYNAMIC_HOMEWORK");
        // the hint link hint(var, '<question index>'), var = "<hint id>", calls showHint of frame.js, which
        // opens the module of the form edu_form with the form's testId and assignment_mode
        Matcher link = Pattern.compile("(\\w+) = \"(\\d+)\";\\s*</SCRIPT>\\s*<A HREF=\"javascript:hint\\(\\1,'(\\d+)'\\);").matcher(page);
        Matcher form = Pattern.compile("<form name=\"edu_form\"[^>]*action=\"[^\"]*(/modules/[^\"]+)\"").matcher(page);
        Matcher testId = Pattern.compile("name=\"testId\" value=\"(\\d+)\"").matcher(page);
        Matcher mode = Pattern.compile("name=\"assignment_mode\" value=\"(\\w+)\"").matcher(page);
        assertTrue(page, link.find() && form.find() && testId.find() && mode.find());
        for (int seen = 0; seen < 2; seen++) {
            String hint = b.get(form.group(1), "actionID", "hint", "id", link.group(2), "asi", link.group(3),
                "testId", testId.group(1), "assignment_mode", mode.group(1));
            assertTrue(hint, hint.contains("Add two and two."));
        }
        // the penalty, taken once, comes off the half of the question that is answered
        b.page = verify(b, page, "ans.0.0.0", "4");
        assertTrue(b.page, b.act("grade", "really-grade", "true").contains("Your grade: 0.25 out of 1"));
    }

    @Test
    public void answerAClickableImageThroughItsClickHandler() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        b.get("/modules/applets.jar");
        assertTrue(b.status + "", b.status == 200 && b.page.contains("applets/clickableImage/ClickableImageApplet.class"));
        String[] clicks = {"60,20", "20,20"};
        for (int grade = 0; grade < 2; grade++) {
            String page = b.start("CLICKABLE_HOMEWORK");
            assertTrue(page, page.contains("code=\"applets.clickableImage.ClickableImageApplet\"") && page.contains("archive=\"applets.jar\""));
            // what the applet sends on a click: the point and the question's id, in the page's session
            b.get("/modules/", "clickable.image.response", clicks[grade], "id", "0");
            assertEquals(200, b.status);
            b.page = page;
            assertTrue(b.page, b.act("grade", "really-grade", "true").contains("Your grade: " + grade + " out of 1"));
        }
    }
}
