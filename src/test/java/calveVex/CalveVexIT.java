/*
 * Drives module pages through ModuleBrowser and checks markers in the HTML they return. The
 * homework test asks for in-session feedback on one answer, grades the sheet with that same
 * answer, opens the details and follows their Back link to the record. The printable test opens a
 * printable homework and then its print copy.
 */
package calveVex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** A homework: in-session feedback, grading and its details, and the printable copy of a printable one. */
public class CalveVexIT {

    @Test
    public void doAHomework() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String sheet = b.start("UNPROCTORED");
        assertTrue(sheet, sheet.contains("class=\"questionSheet\"") && sheet.contains("ans.0.0"));
        // The report is opened directly with the sheet's class and the UNPROCTORED test id; the
        // list answer has two parts, a number in ans.0.0 and its unit in ans.0.1.
        String feedback = b.open("/modules/calveVex.InSessionGradeReport", "className", b.className, "testId",
            ModuleBrowser.fixture("velrenor.testId.UNPROCTORED"), "currPage", "0", "ans.0.type", "list", "ans.0.length", "2",
            "ans.0.0", "36", "ans.0.1", "km/h");
        assertTrue(feedback, feedback.contains("class=\"inSessionFeedback\"") && feedback.contains("Score1/1"));
        // open left the feedback page in b.page; the sheet is put back before grading from it.
        b.page = sheet;
        String report = b.act("grade", "really-grade", "true", "ans.0.0", "36", "ans.0.1", "km/h");
        // The one answered question scores its full point out of the grade's 3, and the report
        // must offer the viewdetails action.
        assertTrue(report, report.contains("class=\"gradeReport\"") && report.contains("Your grade: 1 out of 3")
            && report.contains("actionID=viewdetails\""));
        String details = b.act("viewdetails");
        assertTrue(details, details.contains("class=\"testDetails\"") && details.contains("Score1/1"));
        String record = b.act("");
        assertTrue("the details' Back leads to the record", record.contains("class=\"record\""));
    }

    @Test
    public void printAPrintableHomework() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("PRINTABLE");
        assertTrue(page, page.contains("class=\"printable\""));
        // An empty action on the printable page leads to the print copy, which uses print.css and
        // holds the question text.
        page = b.act("");
        assertTrue(page, page.contains("class=\"printout\"") && page.contains("print.css")
            && page.contains("Which letter comes second?"));
    }
}
