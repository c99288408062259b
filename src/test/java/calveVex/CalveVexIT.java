package calveVex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** A homework: in-session feedback, grading, and the printable copy of a printable one. */
public class CalveVexIT {

    @Test
    public void doAHomework() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String sheet = b.start("UNPROCTORED");
        assertTrue(sheet, sheet.contains("class=\"questionSheet\""));
        String feedback = b.open("/modules/calveVex.InSessionGradeReport", "className", b.className, "testId",
            ModuleBrowser.fixture("velrenor.testId.UNPROCTORED"), "currPage", "0");
        assertTrue(feedback, feedback.contains("class=\"inSessionFeedback\""));
        b.page = sheet;
        String report = b.act("grade", "really-grade", "true");
        assertTrue(report, report.contains("class=\"gradeReport\""));
    }

    @Test
    public void printAPrintableHomework() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("PRINTABLE");
        assertTrue(page, page.contains("class=\"printable\""));
        page = b.act("");
        assertTrue(page, page.contains("class=\"printout\"") && page.contains("print.css"));
    }
}
