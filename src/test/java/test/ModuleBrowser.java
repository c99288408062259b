package test;

import static org.junit.Assert.assertEquals;

import com.tallezo.velrenor.web.WebBrowser;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A student in a class, for the integration tests of the modules: it opens assignments through
 * their entry module test.Test and posts the module pages' forms (their hidden fields and an
 * actionID) as the page would. Fixture: the student and class of WebBrowser, the class's name
 * (velrenor.class) and an assignment of each mode (velrenor.testId.MODE); a test without its
 * fixture is skipped.
 */
public class ModuleBrowser extends WebBrowser {

    private static final Pattern FORM = Pattern.compile("<form[^>]*id=\"cgiForm\"[^>]*action=\"([^\"]+)\"");

    /** Hidden fields, also as the questions write them (upper case, unquoted type). */
    private static final Pattern HIDDEN = Pattern.compile(
        "(?i)<input\\s+type=\"?hidden\"?\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"");

    public final String className = fixture("velrenor.class");

    public ModuleBrowser() throws Exception {
        post("/login/login.do", "login", System.getProperty("velrenor.student.login", "student"),
            "password", System.getProperty("velrenor.student.password", "student"));
        get("/modules/ClassHomepage.do", "cid", fixture("velrenor.cid"));
    }

    /** Opens the assignment of that mode through its entry module test.Test. */
    public String start(String mode) throws Exception {
        return open("/modules/test.Test", "className", className, "testName", "", "testId",
            fixture("velrenor.testId." + mode));
    }

    /** Posts to a page of the application (path from its root); it must answer 200. */
    public String open(String path, String... params) throws Exception {
        post(path, params);
        assertEquals(path + "\n" + page, 200, status);
        return page;
    }

    /** Posts the page's form with its hidden fields, the given fields and actionID. */
    public String act(String actionId, String... fields) throws Exception {
        Matcher form = FORM.matcher(page);
        if (!form.find()) {
            throw new AssertionError("No module form in the page:\n" + page);
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Matcher m = HIDDEN.matcher(page); m.find();) {
            values.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&"));
        }
        values.put("actionID", actionId);
        for (int i = 0; i < fields.length; i += 2) {
            values.put(fields[i], fields[i + 1]);
        }
        List<String> params = new ArrayList<String>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            params.add(e.getKey());
            params.add(e.getValue());
        }
        String root = new URL(System.getProperty("velrenor.url", "http://127.0.0.1:8080/velrenor")).getPath();
        return open(form.group(1).substring(root.length()), params.toArray(new String[params.size()]));
    }
}
