package com.tallezo.velrenor.ws;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;

/**
 * An LMS connecting through the web services: a badly signed request is refused; a signed one
 * opens a session in which the LMS creates a class and then disconnects. An instructor's EZTO
 * export is a zip. The signature is
 * Base64(MD5(timestamp + WS_PASSWORD)), WS_PASSWORD given as velrenor.ws.password (default
 * empty).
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

    @Test
    public void eztoExportReturnsAZip() throws Exception {
        com.tallezo.velrenor.web.WebBrowser admin = com.tallezo.velrenor.web.WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", com.tallezo.velrenor.web.WebBrowser.newClass(admin));
        admin.post("/qbeditor/SaveSource.do", "source", "mode=\nEssay\n@\nname=\nIT ezto\n@\nquestion=\nWhy?\n@\n");
        admin.get("/rest/questions", "source", "class");
        java.util.regex.Matcher uid = java.util.regex.Pattern.compile("\"uid\":\"([0-9a-f-]{36})\"").matcher(admin.page);
        assertTrue(admin.page, uid.find());
        admin.get("/ws/eztoExport.do", "uids", uid.group(1));
        assertTrue(admin.page, admin.page.startsWith("PK"));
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
}
