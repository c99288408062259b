/*
 * Each test logs in through a Client, a small HTTP client that follows redirects itself and keeps
 * the session cookie, and selects the fixture class before calling the REST paths with
 * source=class. Several tests reach past HTTP into the PostgreSQL database, either to add rows
 * that another class or a peer instance would have, or to read the author uid and instance uid
 * that make up a session token. Rows added this way are removed in finally blocks. Tests that
 * change fixture data, such as renaming or deleting a question, put it back before they end.
 */
package com.tallezo.velrenor.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The REST API over HTTP, as the administrator in the fixture's class (velrenor.cid, which holds
 * one question group of three questions): the groups and questions jobs, a module exported and
 * imported again, a token handed to another client, and an unauthenticated caller.
 */
public class RestIT {

    /**
     * Root address of the server under test; every path below is appended to it.
     */
    private static final String BASE = System.getProperty("velrenor.url", "http://127.0.0.1:8080/velrenor");

    /** A client with its own session cookie; page and status are those of the last answer. */
    static class Client {
        /**
         * Empty until the server sets a session id, so the first request goes out with an empty
         * Cookie header.
         */
        String cookie = "";
        String login;
        String page;
        int status;

        String get(String path, String... params) throws Exception {
            StringBuilder query = new StringBuilder();
            // The params alternate between name and value, so their count must be even; each value
            // is URL-encoded, so ("a","1","b","c d") gives ?a=1&b=c+d.
            for (int i = 0; i < params.length; i += 2) {
                query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            return send("GET", path + query, null, null);
        }

        /** Sends the request (redirects followed as GETs) and returns the body. */
        String send(String method, String path, String body, String type) throws Exception {
            URL url = new URL(BASE + path);
            // hops counts the redirects already taken for this one call.
            for (int hops = 0; ; hops++) {
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // Redirects are followed by hand, so a session cookie set on any hop is kept, and
                // later hops go out as GET.
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod(method);
                c.setRequestProperty("Cookie", cookie);
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", type);
                    c.getOutputStream().write(body.getBytes("UTF-8"));
                }
                status = c.getResponseCode();
                String set = c.getHeaderField("Set-Cookie");
                if (set != null && set.startsWith("JSESSIONID=")) {
                    // Only the name=value part is kept: "JSESSIONID=abc; Path=/" becomes
                    // "JSESSIONID=abc", and other cookies are ignored.
                    cookie = set.split(";", 2)[0];
                }
                // Up to 10 redirects are followed, and a relative Location is resolved against the
                // current URL; after 10 hops the body of the 3xx answer is returned.
                if (status / 100 == 3 && hops < 10) {
                    url = new URL(url, c.getHeaderField("Location"));
                    method = "GET";
                    body = null;
                    continue;
                }
                // Error answers are read from the error stream, which may be null; an absent body
                // becomes the empty string.
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                // The \A delimiter makes the first token the whole stream.
                Scanner scanner = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
                page = scanner.hasNext() ? scanner.next() : "";
                return page;
            }
        }

        /** Sends JSON, expecting success. */
        String json(String method, String path, String json) throws Exception {
            send(method, path, json, "application/json");
            // A final status of 300 or more fails the test, reporting the method, path, status and
            // body.
            assertTrue(method + " " + path + ": " + status + " " + page, status < 300);
            return page.trim();
        }
    }

    /** The administrator, in the fixture's class. */
    private static Client inClass() throws Exception {
        // The login and password come from system properties, with defaults for a local run.
        return inClass(System.getProperty("velrenor.admin.login", "admin"), System.getProperty("velrenor.admin.password", "admin123"));
    }

    private static Client inClass(String login, String password) throws Exception {
        Client b = new Client();
        b.login = login;
        // The form body is not URL-encoded, so the login and password must hold no & or =
        // characters.
        b.send("POST", "/login/login.do", "login=" + login + "&password=" + password, "application/x-www-form-urlencoded");
        b.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        return b;
    }

    private static String uid(String json) {
        // Returns the first uid in the JSON; if there is none, the test fails.
        Matcher m = Pattern.compile("\"uid\":\"([0-9a-f-]{36})\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }

    private static String id(String json) {
        // Reads the number from a leading {"id":N, so {"id":42,"uid":...} gives "42"; a body that
        // does not start that way comes back unchanged.
        return json.replaceAll("(?s)^\\{\"id\":(\\d+).*", "$1");
    }

    /** A private question of the class is listed in the class's session and not to a caller without one. */
    @Test
    public void unauthenticatedCallerSeesPublicDataOnly() throws Exception {
        Client b = inClass();
        b.get("/rest/questions", "source", "class", "term", "second");
        String q = uid(b.page);
        // Makes the question private; the same session still lists it, while a client with no
        // session gets a 200 answer without it.
        b.json("POST", "/rest/questions/" + q + "/privacy?source=class", "{\"questionUid\":\"" + q + "\",\"newPrivacy\":\"PRIVATE\"}");
        b.get("/rest/questions", "source", "class", "term", "second");
        assertTrue(b.page, b.page.contains(q));
        Client anonymous = new Client();
        anonymous.get("/rest/questions", "source", "class", "term", "second");
        assertEquals(anonymous.page, 200, anonymous.status);
        assertFalse(anonymous.page, anonymous.page.contains(q));
        anonymous.get("/rest/groups", "source", "class");
        // The group listing is open to an anonymous caller, while createuids answers 401.
        assertTrue(anonymous.page, anonymous.page.trim().startsWith("["));
        anonymous.get("/rest/questions/createuids");
        assertEquals(anonymous.page, 401, anonymous.status);
    }

    @Test
    public void groupsAreListedCreatedMovedPublishedAndDeleted() throws Exception {
        Client b = inClass();
        b.get("/rest/groups", "source", "class");
        // The first group listed for the class serves as the parent that the new group is moved
        // under.
        String top = uid(b.page);
        String cid = WebBrowser.fixture("velrenor.cid");
        String created = b.json("POST", "/rest/groups?source=class",
                "{\"name\":\"REST group\",\"creator\":{\"id\":" + cid + "},\"privacy\":\"PRIVATE\"}");
        String group = uid(created);
        String id = id(created);
        b.get("/rest/groups/" + top, "source", "class");
        String topId = id(b.page);
        // The PUT carries both the parent object and parentId set to the top group's id, which
        // moves the group beneath it.
        b.json("PUT", "/rest/groups/" + group + "?source=class", "{\"id\":" + id + ",\"uid\":\"" + group
                + "\",\"name\":\"REST group moved\",\"creator\":{\"id\":" + cid + "},\"creatorId\":" + cid
                + ",\"parent\":{\"id\":" + topId + ",\"creatorId\":" + cid + "},\"parentId\":" + topId + ",\"privacy\":\"PRIVATE\"}");
        b.get("/rest/groups/" + top + "/groups", "source", "class");
        assertTrue(b.page, b.page.contains(group) && b.page.contains("REST group moved"));
        b.get("/rest/groups/" + top + "/children", "source", "class");
        assertTrue(b.page, b.page.contains(group));
        b.get("/rest/groups/" + top + "/assignments", "source", "class");
        // The assignments of the top group come back as a JSON list.
        assertTrue(b.page, b.page.startsWith("["));
        b.get("/rest/groups/" + top + "/questions/count", "source", "class");
        int count = Integer.parseInt(b.page.trim());
        b.get("/rest/groups/" + top + "/questions", "source", "class");
        // Each question carries one classId key, so the split count minus one counts the
        // questions: two keys give three parts, hence 2.
        assertEquals(b.page, count, b.page.split("\"classId\"").length - 1);
        b.get("/rest/groups/search", "source", "class", "term", "moved");
        assertTrue(b.page, b.page.contains(group));
        // Changing privacy with updateChildren answers true, and publishing answers a number.
        assertEquals("true", b.json("POST", "/rest/groups/" + group + "/privacy?source=class",
                "{\"groupUid\":\"" + group + "\",\"newPrivacy\":\"INSTANCE\",\"updateChildren\":true}"));
        b.get("/rest/groups/" + group, "source", "class");
        assertTrue(b.page, b.page.contains("\"INSTANCE\""));
        assertTrue(b.json("POST", "/rest/groups/" + group + "/publish?source=class", null).matches("\\d+"));
        b.json("DELETE", "/rest/groups/" + group + "?source=class", null);
        b.get("/rest/groups/" + top + "/groups", "source", "class");
        assertFalse(b.page, b.page.contains(group));
    }

    /** A group made in the session is offered by the assignment editor's next New, which reads the class's groups again. */
    @Test
    public void aGroupMadeInTheSessionIsOfferedByTheAssignmentEditor() throws Exception {
        // The first New loads the editor before the group exists; the second New must then offer
        // the new group.
        Client b = inClass("instructor", "instructor");
        b.get("/contentmanager/AssignmentEdit.do", "actionID", "New");
        assertTrue(b.page, b.page.contains("name=\"questionGroupId\""));
        // nanoTime keeps the name unique across runs, so the option found is this test's own
        // group.
        String name = "Session group " + System.nanoTime();
        b.json("POST", "/rest/groups?source=class", "{\"name\":\"" + name + "\",\"creator\":{\"id\":" + WebBrowser.fixture("velrenor.cid") + "}}");
        b.get("/contentmanager/AssignmentEdit.do", "actionID", "New");
        assertTrue(b.page, b.page.contains(">" + name + "</option>"));
    }

    @Test
    public void questionsAreListedPagedEditedAndMoved() throws Exception {
        Client b = inClass();
        b.get("/rest/questions/count", "source", "class");
        int count = Integer.parseInt(b.page.trim());
        assertTrue(b.page, count >= 2);
        // With at least two questions, as asserted above, a page of size 1 holds exactly one.
        b.get("/rest/questions", "source", "class", "pageSize", "1", "page", "2");
        assertEquals(b.page, 1, b.page.split("\"classId\"").length - 1);
        b.get("/rest/questions", "source", "class", "term", "second");
        String q = uid(b.page);
        b.get("/rest/questions/" + q, "source", "class");
        String id = id(b.page);
        // The original name is kept so it can be restored at the end.
        String name = b.page.replaceAll("(?s).*\"name\":\"([^\"]*)\".*", "$1");
        String cid = WebBrowser.fixture("velrenor.cid");
        b.json("PUT", "/rest/questions/" + q + "?source=class",
                "{\"id\":" + id + ",\"uid\":\"" + q + "\",\"classId\":" + cid + ",\"name\":\"Renamed by REST\",\"privacy\":\"PRIVATE\"}");
        b.get("/rest/questions/" + q, "source", "class");
        assertTrue(b.page, b.page.contains("Renamed by REST"));
        assertEquals("true", b.json("POST", "/rest/questions/" + q + "/privacy?source=class",
                "{\"questionUid\":\"" + q + "\",\"newPrivacy\":\"INSTANCE\"}"));
        assertTrue(b.json("POST", "/rest/questions/" + q + "/publish?source=class", null).matches("\\d+"));
        b.json("POST", "/rest/questions/" + q + "/hints?source=class", "{\"name\":\"h\",\"hint\":\"Think of the alphabet\",\"penalty\":0}");
        b.get("/rest/questions/" + q + "/hints", "source", "class");
        assertTrue(b.page, b.page.contains("Think of the alphabet"));
        // substring(1) drops the list's opening bracket, so id() reads the first hint's id.
        b.json("DELETE", "/rest/questions/" + q + "/hints/" + id(b.page.substring(1)) + "?source=class", null);
        b.get("/rest/questions/" + q + "/attribution", "source", "class");
        assertEquals(b.page, 200, b.status);
        b.get("/rest/questions/" + q + "/export", "source", "class");
        assertTrue(b.page, b.status == 200 && b.page.contains("second"));
        b.get("/rest/questions/" + q + "/groups", "source", "class");
        String group = uid(b.page);
        // Removing the question from its group makes it appear among the questions in no group;
        // posting the group back restores it.
        assertEquals("true", b.json("DELETE", "/rest/questions/" + q + "/groups/" + group + "?source=class", null));
        b.get("/rest/questions/notingroups", "source", "class");
        assertTrue(b.page, b.page.contains(q));
        assertEquals("true", b.json("POST", "/rest/questions/" + q + "/groups?source=class", "{\"uid\":\"" + group + "\"}"));
        b.json("DELETE", "/rest/questions/" + q + "?source=class", null);
        b.get("/rest/questions/count", "source", "class");
        // Deletion lowers the count by one; the undelete and the PUT with the saved name then
        // return the question to its first state.
        assertEquals(String.valueOf(count - 1), b.page.trim());
        b.json("POST", "/rest/questions/" + q + "/undelete?source=class", null);
        b.json("PUT", "/rest/questions/" + q + "?source=class", "{\"id\":" + id + ",\"uid\":\"" + q + "\",\"classId\":" + cid
                + ",\"name\":\"" + name + "\",\"privacy\":\"PRIVATE\"}");
    }

    /** A group of the assignment of another class (cid 9902) is not given a question of this class's session. */
    @Test
    public void aQuestionIsNotAddedToAGroupOfAnotherClasssAssignment() throws Exception {
        Client b = inClass();
        b.get("/rest/questions", "source", "class", "term", "second");
        String q = uid(b.page);
        // A random uid for the other class's group keeps repeated runs from clashing.
        String group = java.util.UUID.randomUUID().toString();
        // Rows for another class's assignment and its group are written straight into the
        // database, because the test needs data outside the session's class.
        Connection db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url",
                "jdbc:postgresql://127.0.0.1:5432/velrenor"), "postgres", "");
        try {
            db.createStatement().executeUpdate("INSERT INTO assignment (id, classid, name, uid) VALUES (9902, 9902, 'Other homework', '"
                    + java.util.UUID.randomUUID() + "')");
            db.createStatement().executeUpdate("INSERT INTO assignment_question_group (id, assignmentid, name, uid) VALUES (9902, 9902, 'Other', '"
                    + group + "')");
            // Adding this class's question to that group answers false.
            assertEquals("false", b.json("POST", "/rest/questions/" + q + "/assignmentGroups?source=class", "{\"uid\":\"" + group + "\"}"));
        } finally {
            // Cleanup removes the group mappings first, then the group, then the assignment, so no
            // row is left referring to one already deleted.
            db.createStatement().executeUpdate("DELETE FROM assignment_question_group_map WHERE groupid=9902");
            db.createStatement().executeUpdate("DELETE FROM assignment_question_group WHERE id=9902");
            db.createStatement().executeUpdate("DELETE FROM assignment WHERE id=9902");
            db.close();
        }
    }

    @Test
    public void aModuleExportedIsImported() throws Exception {
        Client b = inClass();
        b.get("/rest/questions", "source", "class", "term", "second");
        String q = uid(b.page);
        // The body is the URL of this server's module export for the question, with this session's
        // token attached; the import answer lists that question's uid.
        b.send("POST", "/rest/modules/downloadimport?source=class", BASE + "/rest/questions/" + q + "/exportmodule?"
                + token(b), "application/json");
        assertEquals(b.page, 200, b.status);
        assertTrue(b.page, b.page.contains("\"questionUids\":[\"" + q + "\"]"));
        // a host that is neither this server nor a linked instance is not asked for a module
        b.send("POST", "/rest/modules/downloadimport?source=class", BASE.replaceFirst("//[^/]+", "//127.0.0.1:1") + "/rest/questions/"
                + q + "/exportmodule?" + token(b), "application/json");
        // Port 1 on the loopback address is not a host the server will fetch from, so the import
        // is refused with 403.
        assertEquals(b.page, 403, b.status);
    }

    /**
     * The query that hands this client's session to another client as a token: the session id,
     * the author uid of its user and this instance's uid (both read from the database).
     */
    private static String token(Client b) throws Exception {
        b.get("/rest/groups", "source", "author");
        Connection db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url",
                "jdbc:postgresql://127.0.0.1:5432/velrenor"), "postgres", "");
        try {
            PreparedStatement query = db.prepareStatement("SELECT author FROM user_profiles WHERE uid=?");
            query.setString(1, b.login);
            ResultSet r = query.executeQuery();
            r.next();
            String author = r.getString(1);
            r = db.createStatement().executeQuery("SELECT value FROM system_properties WHERE key='INSTANCE_UID'");
            r.next();
            // The token reads token=<session id>&authorUid=<author>&instance=<instance uid>, where
            // the session id is the cookie without its JSESSIONID= prefix.
            return "token=" + b.cookie.substring("JSESSIONID=".length()) + "&authorUid=" + author + "&instance=" + r.getString(1);
        } finally {
            db.close();
        }
    }

    /**
     * A group and a question published to a peer: this program again, registered as a peer under
     * another uid, to which this instance is known in turn. The peer checks the token and the
     * class membership with this instance and imports the module into the class of the same uid,
     * so it refuses the administrator, who has no role in the class, and takes the instructor's.
     */
    @Test
    public void aGroupPublishedToAPeerIsImportedThere() throws Exception {
        // The instructor logs in here because the peer accepts a publish only from a member of the
        // class.
        Client b = inClass("instructor", "instructor");
        String group = uid(b.json("POST", "/rest/groups?source=class", "{\"name\":\"Published group\",\"creator\":{\"id\":"
                + WebBrowser.fixture("velrenor.cid") + "},\"privacy\":\"PRIVATE\"}"));
        b.get("/rest/questions", "source", "class", "term", "second");
        String q = uid(b.page);
        assertEquals("true", b.json("POST", "/rest/questions/" + q + "/groups?source=class", "{\"uid\":\"" + group + "\"}"));
        // Keeps only the instance uid, which is the text after &instance=.
        String origin = token(b).replaceAll(".*&instance=", "");
        Connection db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url",
                "jdbc:postgresql://127.0.0.1:5432/velrenor"), "postgres", "");
        try {
            PreparedStatement insert = db.prepareStatement(
                    "INSERT INTO instance (uid, url, name, publish_to, receive_from) VALUES (?, ?, ?, ?, ?)");
            // Adds two rows at this server's own URL: a peer under a fresh uid that this instance
            // publishes to, and this instance under its own uid, from which the peer receives.
            Object[][] rows = {{java.util.UUID.randomUUID(), "peer", true, false}, {java.util.UUID.fromString(origin), "origin", false, true}};
            for (Object[] row : rows) {
                insert.setObject(1, row[0]);
                insert.setString(2, BASE + "/");
                insert.setString(3, (String) row[1]);
                insert.setBoolean(4, (Boolean) row[2]);
                insert.setBoolean(5, (Boolean) row[3]);
                insert.executeUpdate();
            }
            // The administrator's publish answers 0, while the instructor's group and question
            // each answer 1.
            assertEquals("0", inClass().json("POST", "/rest/groups/" + group + "/publish?source=class", null));
            assertEquals("1", b.json("POST", "/rest/groups/" + group + "/publish?source=class", null));
            assertEquals("1", b.json("POST", "/rest/questions/" + q + "/publish?source=class", null));
            b.json("DELETE", "/rest/groups/" + group + "?source=class", null);
        } finally {
            // Both instance rows share this server's URL, so one delete removes them both.
            PreparedStatement delete = db.prepareStatement("DELETE FROM instance WHERE url=?");
            delete.setString(1, BASE + "/");
            delete.executeUpdate();
            db.close();
        }
    }

    /** The token of a session, with its author and this instance, opens the session's class to another client. */
    @Test
    public void aTokenOpensTheClassOfItsAuthor() throws Exception {
        Client b = inClass();
        String token = token(b);
        b.get("/rest/questions/count", "source", "class");
        String count = b.page.trim();
        Client other = new Client();
        // The other client has no cookie of its own; the token in the query is what gives it the
        // same count.
        other.get("/rest/questions/count?source=class&" + token);
        assertEquals(other.page, count, other.page.trim());
        // Splitting on = and & puts the session id in parts[1] and the author uid in parts[3].
        String[] parts = token.split("[=&]");
        other.get("/rest/session/verifytoken", "verifytoken", parts[1], "authorUid", parts[3]);
        String classUid = other.page.trim();
        assertTrue(classUid, classUid.matches("[0-9a-f-]{36}"));
        // The student's author uid, taken from the student's own token, is a member of the class;
        // a random uid is not.
        String member = token(inClass(WebBrowser.fixture("velrenor.student.login"), System.getProperty("velrenor.student.password",
                "student"))).split("[=&]")[3];
        other.get("/rest/classes/" + classUid + "/verifymember", "authorUid", member);
        assertEquals("true", other.page.trim());
        other.get("/rest/classes/" + classUid + "/verifymember", "authorUid", java.util.UUID.randomUUID().toString());
        assertEquals("false", other.page.trim());
        other.get("/rest/session/verifytoken", "verifytoken", parts[1], "authorUid", java.util.UUID.randomUUID().toString());
        // A token paired with an unknown author uid yields an empty answer.
        assertEquals("", other.page.trim());
    }
}
