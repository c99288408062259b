package quavoNo;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

import test.ModuleBrowser;

/**
 * A proctored test: it opens and pages, the work is saved, grading waits for the proctor, and once
 * the proctor allows it the test is graded (the first question answered right).
 */
public class QuavoNoIT {

    @Test
    public void takeAProctoredTest() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("PROCTORED");
        assertTrue(page, page.contains("class=\"questionSheet\"") && page.contains("ans.0.0"));
        String sheet = b.act("next", "ans.0.0", "36", "ans.0.1", "km/h");
        assertTrue(sheet, sheet.contains("class=\"questionSheet\"") && sheet.contains("name=\"ans.1.value\""));
        String authorize = b.act("grade", "really-grade", "true");
        assertTrue(authorize, authorize.contains("class=\"authorize\""));
        b.page = sheet;
        page = b.act("quit_save");
        assertTrue(page, page.contains("Your work has been saved"));

        WebBrowser proctor = WebBrowser.admin();
        proctor.get("/modules/ClassHomepage.do", "cid", ModuleBrowser.fixture("velrenor.cid"));
        proctor.post("/proctor/SetPermission.do", "selectedItems", ModuleBrowser.fixture("velrenor.student.id"), "asgn_id",
            ModuleBrowser.fixture("velrenor.contentId.PROCTORED"), "permissionMode", "4");
        b.page = authorize;
        page = b.act("");
        assertTrue(page, page.contains("class=\"gradeReport\"") && page.contains("Your grade: 1 out of 3"));
    }
}
