package com.tallezo.velrenor.qbeditor;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/**
 * The question editor: a question written as source is saved and listed, then previewed and graded;
 * a source with a syntax error is refused with the error shown.
 */
public class QuestionEditorIT {

    private static final String SOURCE = "mode=\nEssay\n@\nname=\nIT essay %s\n@\nquestion=\nExplain why.\n@\n";

    @Test
    public void createPreviewAndGradeAQuestion() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.newClass(admin));
        admin.get("/qbeditor/EditSource.do");
        assertTrue(admin.page, admin.page.contains("id=\"source\""));
        String name = "IT essay " + System.nanoTime();
        admin.post("/qbeditor/SaveSource.do", "source", String.format(SOURCE, name.substring(9)));
        assertTrue(admin.page, admin.url.toString().contains("Questions.do"));
        admin.get("/rest/questions", "source", "class", "pageSize", "50");
        java.util.regex.Matcher uid = java.util.regex.Pattern.compile("\"uid\":\"([0-9a-f-]{36})\",[^}]*\"name\":\"" + name + "\"|\"name\":\"" + name + "\"[^}]*\"uid\":\"([0-9a-f-]{36})\"").matcher(admin.page);
        assertTrue(admin.page, uid.find());
        String questionUid = uid.group(1) != null ? uid.group(1) : uid.group(2);
        admin.get("/rest/questions/" + questionUid + "/latestrevision");
        String id = new org.codehaus.jackson.map.ObjectMapper().readTree(admin.page).get("id").asText();
        admin.get("/contentmanager/DisplayQuestion.do", "actionID", "display", "questionId", id);
        assertTrue(admin.page, admin.page.contains("id=\"question\"") && admin.page.contains("Explain why."));
        admin.post("/contentmanager/DisplayQuestion.do", "actionID", "grade", "questionId", id, "version", "", "ans.0", "Because.");
        assertTrue(admin.page, admin.page.contains("id=\"grade\""));
    }

    @Test
    public void syntaxErrorIsReported() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.newClass(admin));
        admin.post("/qbeditor/SaveSource.do", "source", "mode=\nNo Such Type\n@\nname=\nbroken\n@\n");
        assertTrue(admin.page, admin.page.contains("id=\"source\"") && admin.page.contains("class=\"error\""));
    }
}
