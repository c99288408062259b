/*
 * Drives the question editor as the administrator through the browser helper, with each test first
 * selecting the fixture class. Saving redirects to the question's repository address, from which
 * savedUid reads the uid. Reopening a uid loads its source into the textarea that source() reads
 * back, and saving the same uid again must keep that uid.
 */
package com.tallezo.velrenor.qbeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The question editor in the fixture class: a question written as source is saved, opened again
 * as source, changed and saved as its next revision; a source with a syntax error is refused with
 * the error shown; a question is made and another changed in the inline editor; the fixture's formula question (it-fixture.sql) is previewed and a response
 * to it graded.
 */
public class QuestionEditorIT {

    private static WebBrowser inFixtureClass() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        return admin;
    }

    /** The question's uid in the repository address that saving the source redirects to. */
    private static String savedUid(WebBrowser admin) {
        // The uid is 36 hex digits and hyphens following /class/questions/ in the URL reached
        // after redirects.
        Matcher uid = Pattern.compile("/class/questions/([0-9a-f-]{36})").matcher(admin.url.toString());
        assertTrue(admin.url + "\n" + admin.page, uid.find());
        return uid.group(1);
    }

    private static String source(WebBrowser admin) {
        Matcher m = Pattern.compile("(?s)id=\"source\"[^>]*>(.*?)</textarea>").matcher(admin.page);
        assertTrue(admin.page, m.find());
        // Entities are decoded with &amp; last, so text shown as &amp;lt; becomes &lt; rather than
        // <.
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    @Test
    public void createEditAndSaveASource() throws Exception {
        WebBrowser admin = inFixtureClass();
        admin.get("/qbeditor/EditSource.do");
        assertTrue(admin.page, admin.page.contains("id=\"source\""));
        // In the source format, each field is written as key=, with its value on the next line,
        // followed by a line holding @.
        admin.post("/qbeditor/SaveSource.do", "source", "mode=\nEssay\n@\nname=\nIT essay\n@\nquestion=\nExplain why.\n@\n");
        String uid = savedUid(admin);
        admin.get("/qbeditor/EditSource.do", "uid", uid);
        String source = source(admin);
        assertTrue(source, source.contains("IT essay") && source.contains("Explain why."));
        // Saving the edited source again keeps the uid, as the next line asserts, so the change
        // becomes a revision of the same question.
        admin.post("/qbeditor/SaveSource.do", "source", source.replace("Explain why.", "Explain how.").replace("IT essay", "IT essay 2"));
        assertEquals(uid, savedUid(admin));
        admin.get("/qbeditor/EditSource.do", "uid", uid);
        assertTrue(admin.page, source(admin).contains("Explain how."));
        // The REST listing shows the renamed question under the fixture class.
        admin.get("/rest/questions", "source", "class", "pageSize", "200");
        assertTrue(admin.page, admin.page.contains("\"uid\":\"" + uid + "\",\"classId\":" + WebBrowser.fixture("velrenor.cid") + ",\"name\":\"IT essay 2\""));
    }

    @Test
    public void createAndEditAQuestionInTheInlineEditor() throws Exception {
        WebBrowser admin = inFixtureClass();
        admin.get("/qbeditor/AddInline.do");
        // Starting from the form's own fields keeps its other inputs in the post, with only name
        // and question replaced.
        java.util.Map<String, String> fields = admin.form("inlineForm");
        fields.put("name", "IT inline");
        fields.put("question", "Read this.");
        admin.post("/qbeditor/SaveInline.do", fields);
        String uid = savedUid(admin);
        admin.get("/qbeditor/AddInline.do", "uid", uid);
        assertTrue(admin.page, admin.page.contains(">Read this.</textarea>"));
        fields = admin.form("inlineForm");
        fields.put("question", "Read this twice.");
        admin.post("/qbeditor/SaveInline.do", fields);
        assertEquals(uid, savedUid(admin));
        admin.get("/qbeditor/EditSource.do", "uid", uid);
        // The inline edit shows up in the source as a question field followed by the @ separator.
        assertTrue(admin.page, source(admin).matches("(?s).*question=\\s+Read this twice\\.\\s+@.*"));
    }

    @Test
    public void syntaxErrorIsReported() throws Exception {
        WebBrowser admin = inFixtureClass();
        // An unknown mode makes the save fail, and the editor page comes back with a syntax error.
        admin.post("/qbeditor/SaveSource.do", "source", "mode=\nNo Such Type\n@\nname=\nbroken\n@\n");
        assertTrue(admin.page, admin.page.contains("id=\"source\"") && admin.page.contains("Syntax error:"));
    }

    @Test
    public void previewAndGradeAQuestion() throws Exception {
        WebBrowser admin = inFixtureClass();
        admin.get("/contentmanager/DisplayQuestion.do", "actionID", "display", "questionId", "9003");
        assertTrue(admin.page, admin.page.contains("id=\"question\"") && admin.page.contains("Expand x(x+2)."));
        java.util.Map<String, String> fields = admin.form("questionForm");
        fields.put("ans.0.type", "list");
        fields.put("ans.0.0", "x^2+2x");
        admin.post("/contentmanager/DisplayQuestion.do", fields);
        // A correct expansion grades 1.0; the wrong one below grades 0.0.
        assertTrue(admin.page, admin.page.contains("id=\"grade\">1.0<"));
        fields.put("ans.0.0", "x^2+2");
        admin.post("/contentmanager/DisplayQuestion.do", fields);
        assertTrue(admin.page, admin.page.contains("id=\"grade\">0.0<"));
    }
}
