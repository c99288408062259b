package viewRecord;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    @Test
    public void detailsOfATestNotTakenSayThereIsNoRecord() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        admin.post("/modules/viewRecord.TestDetails", "className", WebBrowser.fixture("velrenor.class"));
        assertTrue(admin.page, admin.page.contains("Error accessing test record"));
    }

    @Test
    public void viewTheDetailsOfATestOpenedByItsLink() throws Exception {
        // a new session that opens the homework by its address, with no class opened
        WebBrowser student = WebBrowser.student();
        student.get("/modules/test.Test", "className", WebBrowser.fixture("velrenor.class"), "testName", "", "testId",
            WebBrowser.fixture("velrenor.testId.UNPROCTORED"));
        student.submit("cgiForm", "/modules/calveVex.QuestionSheet", "actionID", "grade", "really-grade", "true", "ans.0.0", "36",
            "ans.0.1", "km/h");
        Matcher details = Pattern.compile("href=\"[^\"]*(/modules/[^\"]*actionID=viewdetails)\"").matcher(student.page);
        assertTrue(student.page, details.find());
        student.get(details.group(1).replace("&amp;", "&"));
        assertTrue(student.page, student.page.contains("class=\"testDetails\"") && student.page.contains("Score1/1"));
    }
}
