package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads a legacy descriptor: "key=value" lines, grouped under "[group]" headers; only the lines
 * before the first header (no group) are kept. Lines starting with # are comments.
 */
public class ConfigReader {

    private final Properties noGroup = new OrderedProperties(16);

    public ConfigReader(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        Properties current = noGroup;
        for (String line; (line = r.readLine()) != null;) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                current = null;
                continue;
            }
            int eq = line.indexOf('=');
            if (eq > 0 && current != null)
                current.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    /** The entries outside any group. */
    public Properties getNoGroup() {
        return noGroup;
    }
}
