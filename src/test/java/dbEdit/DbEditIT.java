package dbEdit;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The module editor: a question of the class displayed and graded, then opened for editing. */
public class DbEditIT {

    @Test
    public void displayGradeAndEdit() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.newClass(admin));
        admin.post("/qbeditor/SaveSource.do", "source", "mode=\nEssay\n@\nname=\nIT dbEdit\n@\nquestion=\nWhy?\n@\n");
        admin.get("/rest/questions", "source", "class");
        Matcher uid = Pattern.compile("\"uid\":\"([0-9a-f-]{36})\"").matcher(admin.page);
        assertTrue(admin.page, uid.find());
        admin.get("/rest/questions/" + uid.group(1) + "/latestrevision");
        String id = new org.codehaus.jackson.map.ObjectMapper().readTree(admin.page).get("id").asText();
        admin.get("/modules/dbEdit.Display", "id", id);
        assertTrue(admin.page, admin.page.contains("id=\"question\"") && admin.page.contains("Why?"));
        admin.post("/modules/dbEdit.Display", "id", id, "actionID", "Grade the question", "ans.0", "Because.");
        assertTrue(admin.page, admin.page.contains("id=\"grade\""));
        admin.post("/modules/dbEdit.Display", "id", id, "actionID", "Edit the question");
        assertTrue(admin.page, admin.page.contains("name=\"name\""));
    }
}
