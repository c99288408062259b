package dbEdit;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/**
 * The module editor in the fixture class, on its formula question (it-fixture.sql): displaying it
 * outside the question engine leads to the question repository; a response is graded; the
 * question is opened for editing.
 */
public class DbEditIT {

    private static final String QUESTION = "9003";

    @Test
    public void displayGradeAndEdit() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        admin.get("/modules/dbEdit.Display", "id", QUESTION);
        assertTrue(admin.url.toString(), admin.url.toString().contains("/qbeditor/Questions.do"));
        admin.post("/modules/dbEdit.Display", "id", QUESTION, "actionID", "Grade the question", "ans.0.type", "list",
                "ans.0.length", "1", "ans.0.0", "x^2+2x");
        assertTrue(admin.page, admin.page.matches("(?s).*Grade:.*100%.*"));
        admin.post("/modules/dbEdit.Display", "id", QUESTION, "actionID", "Edit the question");
        assertTrue(admin.page, admin.page.contains("name=\"name\" size=\"50\" value=\"Expand\"") && admin.page.contains("value=\"Formula\""));
    }
}
