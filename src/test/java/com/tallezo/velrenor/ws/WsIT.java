package com.tallezo.velrenor.ws;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tallezo.velrenor.web.WebBrowser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import javax.xml.bind.DatatypeConverter;

import gateway.question.QuestionPagesIT;

import org.junit.Test;

import test.ModuleBrowser;

/**
 * An LMS connecting through the web services: a badly signed request is refused; a signed one
 * opens a session in which the LMS creates a class and then disconnects, or launches a student
 * into an assignment and receives grades. An instructor's EZTO export is a zip; a graded
 * assignment is pushed to the LMS. The signature is Base64(MD5(timestamp + WS_PASSWORD)),
 * WS_PASSWORD given as velrenor.ws.password (default empty).
 */
public class WsIT {

    private static final String BASE = System.getProperty("velrenor.url", "http://127.0.0.1:8080/velrenor");
    private String cookie;

    private static String sign(long timestamp) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] sum = md.digest((timestamp + System.getProperty("velrenor.ws.password", "")).getBytes("ISO-8859-1"));
        return DatatypeConverter.printBase64Binary(sum);
    }

    private String call(String path, String query, String xml) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path + (query == null ? "" : "?" + query)).openConnection();
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (xml != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml");
            OutputStream out = c.getOutputStream();
            out.write(xml.getBytes("UTF-8"));
            out.close();
        }
        String setCookie = c.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            cookie = setCookie.split(";", 2)[0];
        }
        if (c.getResponseCode() / 100 == 3) {
            String location = new URL(c.getURL(), c.getHeaderField("Location")).toString();
            return call(location.substring(BASE.length()), null, null);
        }
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; in != null && (b = in.read()) != -1;) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    private String launch(long timestamp, String signature) throws Exception {
        return call("/ws/launcher.do", "timestamp=" + timestamp + "&signature=" + URLEncoder.encode(signature, "UTF-8")
                + "&userLogin=lms" + timestamp + "&classId=-1&userRole=instructor&firstName=Lms&lastName=User"
                + "&userEmail=lms" + timestamp + "%40localhost&courseId=c" + timestamp, null);
    }

    /** Opens a session for the user of the fixture's class (velrenor.cid) with that role, signed now. */
    private String connect(String login, String role, String action) throws Exception {
        long now = System.currentTimeMillis();
        return call("/ws/launcher.do", "timestamp=" + now + "&signature=" + URLEncoder.encode(sign(now), "UTF-8")
                + "&userLogin=" + login + "&classId=" + WebBrowser.fixture("velrenor.cid") + "&userRole=" + role
                + "&firstName=Lms&lastName=User&userEmail=" + login + "%40localhost" + action, null);
    }

    private String signed(String elements) {
        try {
            long now = System.currentTimeMillis();
            return "<Request><timestamp>" + now + "</timestamp><signature>" + sign(now) + "</signature>" + elements + "</Request>";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void eztoExportReturnsAZip() throws Exception {
        connect("instructor", "instructor", "");
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        admin.get("/rest/questions", "source", "class");
        java.util.regex.Matcher uid = java.util.regex.Pattern.compile("\"uid\":\"([0-9a-f-]{36})\"").matcher(admin.page);
        assertTrue(admin.page, uid.find());
        String zip = call("/ws/eztoExport.do", "uids=" + uid.group(1), null);
        assertTrue(zip, zip.startsWith("PK") && zip.contains("manifest.xml"));
    }

    /**
     * The LMS launches the fixture's student into the homework (velrenor.testId.UNPROCTORED),
     * then, as the instructor, receives the student's grade of the finished attempt the fixture holds.
     */
    @Test
    public void launchAnAssignmentAndReceiveTheGrade() throws Exception {
        String student = WebBrowser.fixture("velrenor.student.login");
        String assignment = WebBrowser.fixture("velrenor.testId.UNPROCTORED");
        String page = connect(student, "student", "&wsActionID=launchAssignment&assignmentId=" + assignment);
        assertTrue(page, page.contains("Question 1 of"));
        cookie = null;
        connect("instructor", "instructor", "");
        String reply = call("/ws/grade.do", null, signed("<classId>" + WebBrowser.fixture("velrenor.cid") + "</classId><userFilter>"
                + student + "</userFilter>"));
        assertTrue(reply, reply.contains("<id>" + assignment + "</id>") && reply.contains("<userLogin>" + student + "</userLogin>")
                && reply.contains("<score>"));
        reply = call("/ws/grade.do", null, signed("<classId>" + WebBrowser.fixture("velrenor.cid") + "</classId><userFilter>"
                + "nobody-like-this</userFilter>"));
        assertTrue(reply, !reply.contains("<subelement>"));
    }

    /**
     * A signed launch with wsQuestionEngine=true opens a question-engine session. Its page of the
     * fixture's dynamic question (which has its homework's id) carries the definition and version
     * that "Check my work" and "Next Part" post to the grader with the part, as ajax.js does: the
     * first part is checked and the second one opens, then the second is answered and left.
     */
    @Test
    public void checkAPartAndMoveOnInADynamicQuestionOfTheQuestionEngine() throws Exception {
        WebBrowser engine = new WebBrowser();
        long now = System.currentTimeMillis();
        engine.get("/ws/launcher.do", "timestamp", "" + now, "signature", sign(now), "userLogin", "qe" + now, "classId",
                WebBrowser.fixture("velrenor.cid"), "userRole", "student", "firstName", "Lms", "lastName", "User", "userEmail",
                "qe" + now + "@localhost", "wsQuestionEngine", "true");
        String page = engine.get("/contentmanager/DisplayQuestion.do", "actionID", "wsDisplayForAssignment", "questionId",
                WebBrowser.fixture("velrenor.testId.DYNAMIC_HOMEWORK"));
        assertTrue(page, page.contains("id='ckmywk'") && page.contains("Two plus two is") && !page.contains("Three plus three is"));
        String outside = page.substring(0, page.indexOf("<div id=\"dynamicQuestion0\">"));
        String part = engine.post("/contentmanager/DynamicGrader.do", QuestionPagesIT.fields(page, "ans.0.0.0", "4",
                "questionStatus", "Verify", "nextSection", "false"));
        assertTrue(part, engine.status == 200 && part.contains("grading/correct.png") && part.contains("Three plus three is"));
        part = engine.post("/contentmanager/DynamicGrader.do", QuestionPagesIT.fields(outside + part, "ans.0.1.0", "6",
                "questionStatus", "Verify", "nextSection", "true"));
        assertTrue(part, engine.status == 200 && part.split("grading/correct.png").length == 3 && !part.contains("id='ckmywk'"));
    }

    @Test
    public void badSignatureIsRefused() throws Exception {
        long now = System.currentTimeMillis();
        String reply = launch(now, "not-the-signature");
        assertTrue(reply, reply.contains("<code>1</code>"));
    }

    @Test
    public void connectCreateClassAndDisconnect() throws Exception {
        long now = System.currentTimeMillis();
        String reply = launch(now, sign(now));
        assertTrue(reply, reply.contains("<session>") && !reply.contains("<code>1</code>"));
        now = System.currentTimeMillis();
        reply = call("/ws/createClass.do", null, "<Request><timestamp>" + now + "</timestamp><signature>" + sign(now)
                + "</signature><classId>0</classId><parentClassId>0</parentClassId><courseId>c" + now
                + "</courseId><courseName>LMS course " + now + "</courseName></Request>");
        assertTrue(reply, reply.contains("<element>") && reply.contains("LMS course " + now));
        now = System.currentTimeMillis();
        reply = call("/ws/disconnect.do", null, "<Request><timestamp>" + now + "</timestamp><signature>" + sign(now)
                + "</signature></Request>");
        assertTrue(reply, reply.contains("<session>") && !reply.contains("<code>1</code>"));
    }

    /**
     * A graded homework is pushed to the LMS (WS_SERVER + WS_GRADE_URI) and, in a Blackboard
     * session, to the gradebook of its plug-in (BB_SERVER + BB_PLUGIN_URI_STEM/gradebook.jsp).
     * Both are a plain HTTP stand-in that this test serves on the loopback address at the port
     * velrenor.lms.port, which the program's settings name (see the README); skipped without it.
     */
    @Test
    public void aGradeIsPushedToTheLmsAndToItsGradebookPlugin() throws Exception {
        int port = Integer.parseInt(WebBrowser.fixture("velrenor.lms.port"));
        final List<String> received = Collections.synchronizedList(new ArrayList<String>());
        HttpServer lms = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        lms.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                String body = in.hasNext() ? in.next() : "";
                received.add(exchange.getRequestURI() + " " + body);
                byte[] ok = "OK".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, ok.length);
                exchange.getResponseBody().write(ok);
                exchange.close();
            }
        });
        lms.start();
        try {
            String login = WebBrowser.fixture("velrenor.student.login");
            ModuleBrowser student = new ModuleBrowser();
            String sheet = student.start("UNPROCTORED");
            assertTrue(sheet, sheet.contains("ans.0.0"));
            // graded in a request of the plug-in's session (its session id and the user's login)
            String report = student.act("grade", "really-grade", "true", "ans.0.0", "36", "ans.0.1", "km/h", "bb_session_id", "lms",
                    "lg", login);
            assertTrue(report, report.contains("class=\"gradeReport\""));
            String pushes = received.toString();
            assertTrue(pushes, pushes.contains("<userLogin>" + login + "</userLogin>") && pushes.contains("<score>"));
            assertTrue(pushes, pushes.contains("/gradebook.jsp?lg=" + login + "&") && pushes.contains("&md5="));
        } finally {
            lms.stop(0);
        }
    }
}
