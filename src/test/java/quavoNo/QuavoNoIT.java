package quavoNo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** A proctored test: it opens and pages, grading waits for the proctor, and the work is saved. */
public class QuavoNoIT {

    @Test
    public void takeAProctoredTest() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("PROCTORED");
        assertTrue(page, page.contains("class=\"questionSheet\""));
        String sheet = b.act("next");
        assertTrue(sheet, sheet.contains("class=\"questionSheet\""));
        page = b.act("grade", "really-grade", "true");
        assertTrue(page, page.contains("class=\"authorize\"") || page.contains("class=\"gradeReport\""));
        b.page = sheet;
        page = b.act("quit_save");
        assertTrue(page, page.contains("Your work has been saved"));
    }
}
