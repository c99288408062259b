package practiceTest;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** A practice test: a page, its grade, then the details of the answers. */
public class PracticeTestIT {

    @Test
    public void takeAPracticeTest() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("PRACTICE");
        assertTrue(page, page.contains("class=\"questionSheet\""));
        page = b.act("grade", "really-grade", "true");
        assertTrue(page, page.contains("class=\"result\""));
        page = b.act("viewdetails");
        assertTrue(page, page.contains("class=\"details\""));
    }
}
