/*
 * Drives a practice test as the fixture's student through ModuleBrowser: the sheet is graded with
 * two answers, and viewdetails on the result page shows the answer details.
 */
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
        assertTrue(page, page.contains("class=\"questionSheet\"") && page.contains("ans.0.0"));
        // act keeps the page's hidden fields, so the sheet's own state is posted with the answers
        // and really-grade.
        page = b.act("grade", "really-grade", "true", "ans.0.0", "36", "ans.0.1", "km/h");
        assertTrue(page, page.contains("class=\"result\"") && page.contains("Your grade: 1 out of 3"));
        page = b.act("viewdetails");
        assertTrue(page, page.contains("class=\"details\""));
    }
}
