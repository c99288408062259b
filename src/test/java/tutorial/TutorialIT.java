package tutorial;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** A tutorial: a question, its hint and solution, another question, a graded answer. */
public class TutorialIT {

    @Test
    public void workATutorial() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("TUTORIAL");
        assertTrue(page, page.contains("class=\"tutorial\"") && page.contains("ans.1.") && page.contains("class=\"hints\""));
        page = b.act("hint1");
        assertTrue(page, page.contains("class=\"hint\""));
        page = b.act("solution");
        assertTrue(page, page.contains("class=\"solution\""));
        page = b.act("try_another");
        assertTrue(page, page.contains("class=\"tutorial\""));
        page = b.act("grade");
        assertTrue(page, page.contains("class=\"correct\"") || page.contains("class=\"incorrect\""));
    }
}
