package util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps what an included page (a JSP) writes, to be read with getOutput().
 */
public class ResponseInHtmlWrapper extends HttpServletResponseWrapper {

    private final StringWriter text = new StringWriter();

    private final PrintWriter writer = new PrintWriter(text);

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public ResponseInHtmlWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public PrintWriter getWriter() {
        return writer;
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                bytes.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
    }

    /** The output so far: what was written as text, then as bytes (in the response's encoding). */
    public String getOutput() {
        writer.flush();
        try {
            return text.toString() + bytes.toString(getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            return text.toString() + bytes.toString();
        }
    }
}
