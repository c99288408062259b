package viewRecord;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** A student's record in the class, and the details of a finished test. */
public class ViewRecordIT {

    @Test
    public void viewOnesRecord() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.open("/modules/viewRecord.ViewRecord", "className", b.className);
        assertTrue(page, page.contains("class=\"record\""));
        page = b.open("/modules/viewRecord.TestDetails", "className", b.className, "test", ModuleBrowser.fixture("velrenor.trId"));
        assertTrue(page, page.contains("Score1/1") && page.contains("Which letter comes second?"));
    }
}
