package server.cgi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads name/value pairs written by CGIWriter: a line "name=", the value's lines,
 * then a line "@". Text after the '=' is the value's first line; such a value may also end
 * with "@" at the end of a line, as in "name=value@".
 */
public class CGIReader {

    private final BufferedReader in;

    public CGIReader(Reader r) {
        in = r instanceof BufferedReader ? (BufferedReader) r : new BufferedReader(r);
    }

    /** @return {name, value}, or null at the end of the input. */
    public String[] readPair() throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                return null;
            }
        } while (line.indexOf('=') < 0);

        int eq = line.indexOf('=');
        String name = line.substring(0, eq).trim();
        StringBuilder value = new StringBuilder(line.substring(eq + 1));
        // a value begun on the name line may also end with "@" on its last line ("name=value@")
        boolean inline = value.length() > 0;
        boolean first = !inline;
        while (!(inline && endsWithAt(value)) && (line = in.readLine()) != null && !line.equals("@")) {
            if (!first) {
                value.append('\n');
            }
            value.append(line);
            first = false;
        }
        if (inline && endsWithAt(value)) {
            value.setLength(value.length() - 1);
        }
        return new String[] { name, value.toString() };
    }

    private static boolean endsWithAt(StringBuilder value) {
        return value.length() > 0 && value.charAt(value.length() - 1) == '@';
    }

    public void close() throws IOException {
        in.close();
    }
}
