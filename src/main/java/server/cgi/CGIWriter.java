package server.cgi;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes name/value pairs in the format CGIReader reads.
 */
public class CGIWriter {

    private final Writer out;

    public CGIWriter(Writer out) {
        this.out = out;
    }

    public void write(String name, String value) throws IOException {
        out.write(name + "=\r\n");
        out.write((value == null ? "" : value) + "\r\n");
        out.write("@\r\n");
        out.flush();
    }
}
