package elroRia;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import test.ModuleBrowser;

/**
 * A mastery test: answer, see the feedback and progress, finish with the results; a question's hint
 * opened from its page (the fixture's mastery test shows hints).
 */
public class ElroRiaIT {

    @Test
    public void takeAMasteryTest() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("MASTERY");
        assertTrue(page, page.contains("class=\"questionSheet\""));
        page = b.act("grade", "ans.0.0", "36", "ans.0.1", "km/h");
        assertTrue(page, page.contains("class=\"mastery\"") && page.contains("Progress: 33%"));
        page = b.act("finishsession");
        assertTrue(page, page.contains("class=\"finalResults\""));
    }

    @Test
    public void openAHintInAMasteryTest() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("MASTERY");
        // the hint link hint(var, '<question index>'), var = "<hint id>", calls showHint of frame.js, which
        // opens the form's module with the form's testId and assignment_mode
        Matcher link = Pattern.compile("(\\w+) = \"(\\d+)\";\\s*</SCRIPT>\\s*<A HREF=\"javascript:hint\\(\\1,'(\\d+)'\\);").matcher(page);
        Matcher testId = Pattern.compile("name=\"testId\" value=\"(\\d+)\"").matcher(page);
        assertTrue(page, link.find() && testId.find() && page.contains("name=\"assignment_mode\" value=\"mastery\""));
        String hint = b.get("/modules/elroRia.QuestionSheet", "actionID", "hint", "id", link.group(2), "asi", link.group(3),
            "testId", testId.group(1), "assignment_mode", "mastery");
        assertTrue(hint, hint.contains("Distance over time, in km/h."));
    }
}
