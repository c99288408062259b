/*
 * Checks CGIProperties over a FakeRequest proxy. Request parameters are read as ints, arrays or
 * their first value, and a value that is put is read back as a string and also set as a request
 * attribute. A multipart request takes its fields from attributes, and JavaCGI.die dispatches to
 * an error page with its message.
 */
package server.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CGIPropertiesTest {

    @Test
    public void readsParametersAndMirrorsPutValuesToTheRequest() {
        FakeRequest r = new FakeRequest();
        r.params.put("testId", new String[] { "12" });
        r.params.put("qu", new String[] { "a", "b" });
        CGIProperties cgi = new CGIProperties(r.proxy(), null);

        // The parameter "12" parses to 12; with no currPage parameter the given default -1 comes
        // back.
        assertEquals(12, cgi.getIntProperty("testId", -1));
        assertEquals(-1, cgi.getIntProperty("currPage", -1));
        assertArrayEquals(new String[] { "a", "b" }, cgi.getMultipartProperty("qu"));
        assertEquals("a", cgi.getProperty("qu"));
        assertNull("parameters are not copied to attributes", r.attributes.get("testId"));

        // The double 7.5 reads back as the string "7.5", while the request attribute keeps the
        // number itself.
        cgi.put("currentGrade", 7.5);
        assertEquals("7.5", cgi.getProperty("currentGrade"));
        assertEquals(7.5, r.attributes.get("currentGrade"));
    }

    @Test
    public void multipartFieldsComeFromRequestAttributes() {
        FakeRequest r = new FakeRequest() {
            @Override
            public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] a) {
                // Only getContentType is overridden, so the request looks multipart; every other
                // call falls through to FakeRequest.
                return m.getName().equals("getContentType") ? "multipart/form-data; boundary=x" : super.invoke(proxy, m, a);
            }
        };
        r.attributes.put("actionID", "upload module");
        r.attributes.put("uploadfilestream", new Object());
        CGIProperties cgi = new CGIProperties(r.proxy(), null);

        assertEquals("upload module", cgi.getProperty("actionID"));
        assertNull(cgi.get("uploadfilestream"));
    }

    @Test
    public void dieShowsTheErrorPageOfTheDefaultModule() {
        FakeRequest r = new FakeRequest();
        JavaCGI.die(r.proxy(), null, "No such test", "testErrorhandler.do");

        assertEquals("/testErrorhandler.do", r.dispatchedTo);
        assertEquals("No such test", r.attributes.get("error.msg"));
    }
}
