package util;

import static org.junit.Assert.assertEquals;

import gateway.question.xml.CMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class FileUtilitiesTest {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Test
    public void inputStreamReplacesTheMarker() throws Exception {
        Pattern[] p = { Pattern.compile("__BASE_URI__") };
        String in = "<a href=\"__BASE_URI__x.html\">__BASE_URI__</a> \u00e9";
        String out = IOUtils.toString(FileUtilities.getSubstitutingInputStream(
            new ByteArrayInputStream(in.getBytes(UTF8)), p, "http://h/c$1/", UTF8), "UTF-8");
        assertEquals("<a href=\"http://h/c$1/x.html\">http://h/c$1/</a> \u00e9", out);
    }

    @Test
    public void outputStreamReplacesRootsWhenFlushed() throws Exception {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        Constructor<CMUtils.UnclosableOutputStream> c =
            CMUtils.UnclosableOutputStream.class.getDeclaredConstructor(OutputStream.class);
        c.setAccessible(true);
        OutputStream out = FileUtilities.getSubstitutingOutputStream(c.newInstance(target),
            new Pattern[] { Pattern.compile("http://a/"), Pattern.compile("http://b/") }, "__BASE_URI__", UTF8);
        out.write("http://a/x http://b/y".getBytes(UTF8));
        out.flush();
        assertEquals("__BASE_URI__x __BASE_URI__y", target.toString("UTF-8"));
    }
}
