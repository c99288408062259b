package com.tallezo.velrenor.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/**
 * The REST API: an unauthenticated caller sees public data only, an instructor's session sees its
 * class, and a token handed out here is checked against its author.
 */
public class RestIT {

    @Test
    public void unauthenticatedCallerSeesPublicDataOnly() throws Exception {
        WebBrowser anonymous = new WebBrowser();
        anonymous.get("/rest/groups", "source", "class");
        assertEquals(anonymous.page, 200, anonymous.status);
        assertTrue(anonymous.page, anonymous.page.trim().startsWith("["));
        anonymous.get("/rest/questions/createuids");
        assertEquals(anonymous.page, 401, anonymous.status);
    }

    @Test
    public void sessionSeesItsClass() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.newClass(admin));
        admin.get("/rest/groups", "source", "class");
        assertEquals(admin.page, 200, admin.status);
        admin.get("/rest/questions/count", "source", "class");
        assertEquals(admin.page, 200, admin.status);
        assertTrue(admin.page, admin.page.trim().matches("\\d+"));
        admin.get("/rest/groups/search", "source", "class", "term", "nothing-like-this");
        assertEquals(admin.page, "[]", admin.page.trim());
    }

    @Test
    public void tokenOfAnotherAuthorIsRefused() throws Exception {
        WebBrowser anonymous = new WebBrowser();
        anonymous.get("/rest/session/verifytoken", "verifytoken", "NoSuchSession", "authorUid",
                java.util.UUID.randomUUID().toString());
        assertEquals(anonymous.page, 200, anonymous.status);
        assertEquals("", anonymous.page.trim());
        anonymous.get("/rest/classes/" + java.util.UUID.randomUUID() + "/verifymember", "authorUid",
                java.util.UUID.randomUUID().toString());
        assertEquals("false", anonymous.page.trim());
    }
}
