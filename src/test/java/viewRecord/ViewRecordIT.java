package viewRecord;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** A student's record in the class. */
public class ViewRecordIT {

    @Test
    public void viewOnesRecord() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.open("/modules/viewRecord.ViewRecord", "className", b.className);
        assertTrue(page, page.contains("class=\"record\""));
    }
}
