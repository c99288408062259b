package elroRia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** A mastery test: answer, see the feedback and progress, finish with the results. */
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
}
