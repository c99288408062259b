/*
 * Each test signs in as the administrator and opens the fixture class on the class homepage first,
 * since the module pages act on the current class. It then drives the editor pages with form
 * posts, much as a browser would. The REST listings read back what was saved, and a question's uid
 * leads to its latest revision. QUESTION is the formula question named Expand. Topics 9001 and
 * 9003 are fixture rows that the SQL fixture must hold.
 */
package dbEdit;

import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/**
 * The module editor in the fixture class, on its formula question (it-fixture.sql): displaying it
 * outside the question engine leads to the question repository; a response is graded; the
 * question is opened for editing, and its source in the question editor; a multipart question is
 * made of two questions of the fixture group, then edited (its text in the box, renamed, its weights
 * changed) and saved as a new revision;
 * a question bank file is loaded and a question of one topic imported into another, which saves the bank.
 */
public class DbEditIT {

    private static final String QUESTION = "9003";

    @Test
    public void displayGradeAndEdit() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        admin.get("/modules/dbEdit.Display", "id", QUESTION);
        assertTrue(admin.url.toString(), admin.url.toString().contains("/qbeditor/Questions.do"));
        // The response is sent as a list of length 1 with one entry; x^2+2x is the answer that the
        // test expects to grade as 100%.
        admin.post("/modules/dbEdit.Display", "id", QUESTION, "actionID", "Grade the question", "ans.0.type", "list",
                "ans.0.length", "1", "ans.0.0", "x^2+2x");
        assertTrue(admin.page, admin.page.matches("(?s).*Grade:.*100%.*"));
        admin.post("/modules/dbEdit.Display", "id", QUESTION, "actionID", "Edit the question");
        assertTrue(admin.page, admin.page.contains("name=\"name\" size=\"50\" value=\"Expand\"") && admin.page.contains("value=\"Formula\""));
        // The whole cgiForm is copied so that its hidden fields go back with the post; only
        // actionID is changed, to reach the source view.
        Map<String, String> edit = admin.form("cgiForm");
        edit.put("actionID", "Edit source");
        admin.post("/modules/dbEdit.AddQuestion", edit);
        // The source is matched with CRLF line breaks, as the page writes them.
        assertTrue(admin.page, admin.page.contains("id=\"source\"") && admin.page.contains("name=\r\nExpand\r\n@"));
    }

    @Test
    public void addAndEditAMultipartQuestion() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        String name = "Parts " + System.nanoTime();
        admin.post("/modules/dbEdit.AddQuestion", "open", "new", "mode", "Multipart", "name", name, "actionID", "Next");
        assertTrue(admin.page, admin.page.contains("name=selectedTopic value=9001"));
        admin.post("/modules/dbEdit.AddMultipartQuestion", "actionID", "Continue", "selectedTopic", "9001");
        // Question 9003 must appear as a choice in topic 9001, or the Finish post below would
        // select nothing.
        assertTrue(admin.page, admin.page.contains("name=\"select.9003\""));
        admin.post("/modules/dbEdit.AddMultipartQuestion", "actionID", "Finish", "selectedTopic", "9001", "question", "Both",
                "select.9001", "on", "weight.9001", "1", "select.9003", "on", "weight.9003", "2");
        admin.get("/rest/questions", "source", "class", "pageSize", "200");
        // The uid is found by the question's unique name, and the match relies on uid, classId and
        // name coming next to each other in that order in the JSON.
        Matcher saved = Pattern.compile("\"uid\":\"([0-9a-f-]{36})\",\"classId\":\\d+,\"name\":\"" + name + "\"").matcher(admin.page);
        assertTrue(admin.page, saved.find());
        admin.get("/rest/questions/" + saved.group(1) + "/latestrevision");
        // The revision's numeric id is the first field of the JSON, and Display takes that id
        // rather than the uid.
        Matcher id = Pattern.compile("^\\{\"id\":(\\d+)").matcher(admin.page);
        // Weight 2 went to 9003 and weight 1 to 9001, yet the result reads weighting=2,1 with
        // Expand as part 1, so 9003 (Expand) is listed first and 9001 (Speed) second.
        assertTrue(admin.page, id.find() && admin.page.contains("weighting=2,1@") && admin.page.contains("part.1.name=Expand@")
                && admin.page.contains("part.2.name=Speed@"));
        admin.post("/modules/dbEdit.Display", "id", id.group(1), "actionID", "Edit the question");
        Map<String, String> edit = admin.form("cgiForm");
        edit.put("name", name + " edited");
        edit.put("actionID", "Next");
        admin.post("/modules/dbEdit.AddQuestion", edit);
        // The edit page lists the parts as Expand with weight 2, then Speed with weight 1, and the
        // pattern checks that order.
        assertTrue(admin.page, admin.page.matches("(?s).*>Both</textarea>.*Expand.*value=\"2\".*Speed.*value=\"1\".*"));
        Map<String, String> parts = admin.form("cgiForm");
        parts.put("actionID", "FinishEdit");
        // In edit mode the parts are keyed by their position, 1 and 2, not by question id; weights
        // 3 and 1 should give weighting=3,1.
        parts.put("select.1", "on");
        parts.put("weight.1", "3");
        parts.put("select.2", "on");
        parts.put("weight.2", "1");
        admin.post("/modules/dbEdit.AddMultipartQuestion", parts);
        // A saved edit ends on the question repository, so the URL is checked after the redirect.
        assertTrue(admin.url + "\n" + admin.page, admin.url.toString().contains("/qbeditor/Questions.do"));
        admin.get("/rest/questions/" + saved.group(1) + "/latestrevision");
        assertTrue(admin.page, admin.page.contains("weighting=3,1@") && admin.page.contains(name + " edited"));
    }

    @Test
    public void fewerPartsAfterABadWeightLeaveNoOldPart() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        String name = "Parts " + System.nanoTime();
        admin.post("/modules/dbEdit.AddQuestion", "open", "new", "mode", "Multipart", "name", name, "actionID", "Next");
        // The weight x for 9001 cannot be read, so this Finish is expected not to save a two-part
        // question.
        admin.post("/modules/dbEdit.AddMultipartQuestion", "actionID", "Finish", "selectedTopic", "9001", "question", "Both",
                "select.9003", "on", "weight.9003", "2", "select.9001", "on", "weight.9001", "x");
        admin.post("/modules/dbEdit.AddMultipartQuestion", "actionID", "Finish", "selectedTopic", "9001", "question", "One",
                "select.9003", "on", "weight.9003", "2");
        admin.get("/rest/questions", "source", "class", "pageSize", "200");
        Matcher saved = Pattern.compile("\"uid\":\"([0-9a-f-]{36})\",\"classId\":\\d+,\"name\":\"" + name + "\"").matcher(admin.page);
        assertTrue(admin.page, saved.find());
        admin.get("/rest/questions/" + saved.group(1) + "/latestrevision");
        // The second Finish keeps only 9003, so no part.2 entry may survive from the first try.
        assertTrue(admin.page, admin.page.contains("part.1.name=Expand@") && !admin.page.contains("part.2."));
    }

    @Test
    public void importQuestionsFromATopic() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        String bank = "Bank " + System.nanoTime();
        // Topic 1, Arithmetic, holds one question and topic 2, Review, holds none; the page lists
        // them with their counts and links them by index from 0.
        admin.upload("/modules/dbEdit.Upload", "file", bank, "qu.1.topic=\nArithmetic\n@\nqu.1.1.mode=\nFormula\n@\n"
                + "qu.1.1.name=\nSum\n@\nqu.1.1.question=\nOne plus one is\n@\nqu.1.1.answer=\n2\n@\nqu.2.topic=\nReview\n@\n");
        assertTrue(admin.page, admin.page.contains("<li>Arithmetic (1) <a href=\"modules/dbEdit.AbsorbTopic?i=0\">")
                && admin.page.contains("<li>Review (0) <a href=\"modules/dbEdit.AbsorbTopic?i=1\">"));
        admin.get("/modules/dbEdit.AbsorbTopic", "i", "1");
        // Absorbing into Review (i=1) offers only Arithmetic (from=0), since a topic is not
        // offered as its own source.
        assertTrue(admin.page, admin.page.contains("name=from value=0") && !admin.page.contains("name=from value=1"));
        admin.post("/modules/dbEdit.AbsorbTopic", "i", "1", "actionID", "Select topic", "from", "0");
        assertTrue(admin.page, admin.page.contains("name=qu value=0"));
        // The prefix is joined to the name, so Sum is saved as Arithmetic - Sum.
        admin.post("/modules/dbEdit.AbsorbTopic", "i", "1", "actionID", "Import the selected questions", "from", "0", "qu", "0",
                "prefix", "Arithmetic");
        assertTrue(admin.page, admin.page.contains("id=\"qbInstalled\""));
        admin.get("/rest/groups/search", "source", "class", "term", "Review");
        assertTrue(admin.page, admin.page.contains("\"name\":\"Review\""));
        admin.get("/rest/questions", "source", "class", "pageSize", "200");
        assertTrue(admin.page, admin.page.contains("\"name\":\"Arithmetic - Sum\""));
    }
}
