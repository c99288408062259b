/*
 * Checks CGIReader's name and value pairs, each closed by an @. Pairs written by CGIWriter, one
 * value spanning two lines and one empty, read back unchanged. readPair returns null once the
 * input is used up.
 */
package server.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class CGIReaderTest {

    @Test
    public void readsWhatTheWriterWrote() throws Exception {
        StringWriter sw = new StringWriter();
        CGIWriter w = new CGIWriter(sw);
        w.write("qu.1.1.question", "What is\n1+1?");
        w.write("qu.1.1.answer", "");

        CGIReader r = new CGIReader(new StringReader(sw.toString()));
        assertArrayEquals(new String[] { "qu.1.1.question", "What is\n1+1?" }, r.readPair());
        assertArrayEquals(new String[] { "qu.1.1.answer", "" }, r.readPair());
        assertNull(r.readPair());
    }

    @Test
    public void valueMayStartOnTheNameLine() throws Exception {
        // The leading blank line is skipped; text after = on the name line joins the following
        // lines up to the @ line with a newline, giving "1\nmore".
        CGIReader r = new CGIReader(new StringReader("\nqu.1.1.mode=Numeric\n@\nqu.1.1.grade=1\nmore\n@\n"));
        assertArrayEquals(new String[] { "qu.1.1.mode", "Numeric" }, r.readPair());
        assertArrayEquals(new String[] { "qu.1.1.grade", "1\nmore" }, r.readPair());
    }

    @Test
    public void aValueOnTheNameLineMayEndWithAt() throws Exception {
        // Here each value ends at an @ on its own last line instead of on a line of its own;
        // "a\nb@" spans two lines.
        CGIReader r = new CGIReader(new StringReader("question=Two is <1>.@\npart.1.answer=a\nb@\nweighting=1,@\n"));
        assertArrayEquals(new String[] { "question", "Two is <1>." }, r.readPair());
        assertArrayEquals(new String[] { "part.1.answer", "a\nb" }, r.readPair());
        assertArrayEquals(new String[] { "weighting", "1," }, r.readPair());
        assertNull(r.readPair());
    }
}
