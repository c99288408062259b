/*
 * Stand-in for the CAS engine's network client (com.tallezo.maplenet.client), which cannot be had:
 * only the members MapleCall calls.
 * Instead of sending a statement over the network it hands it to the stand-in engine
 * (stubs/cas-engine.sh, the program named by the system setting MaplePath), started for the
 * statement, and reads the answer back in the engine's line protocol.
 */
package com.tallezo.maplenet.client;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class MapleStatement {
    public static final int IMAGEFORMAT_GIFBYTES = 1;

    private static final String DONE = "_WMI_GRADER_DONE_";

    private final HostInfo host;
    private final UserInfo user;
    private String response;
    private int imageFormat;

    public MapleStatement(HostInfo host, UserInfo user) {
        this.host = host;
        this.user = user;
    }

    public HostInfo getHost() {
        return host;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setImageFormat(int format) {
        imageFormat = format;
    }

    /** Evaluates the statement; its last output line is then getResponse(). */
    public void execute(String statement) throws MapleException {
        response = run(statement);
    }

    public String getResponse() {
        return response;
    }

    /** Evaluates the statements; a plot comes back as the bytes of a GIF image, anything else as text. */
    public Object[] doMaple(String[] statements) throws MapleException {
        File image;
        try {
            image = File.createTempFile("maplenet", ".gif");
        } catch (IOException e) {
            throw new MapleException(e.getMessage());
        }
        try {
            StringBuilder sb = new StringBuilder();
            if (imageFormat == IMAGEFORMAT_GIFBYTES) {
                sb.append("plotsetup(\"gif\",plotoutput=\"").append(image.getAbsolutePath().replace('\\', '/')).append("\"):");
            }
            for (String s : statements) {
                sb.append(s);
            }
            String text = run(sb.toString());
            if (image.length() > 0) {
                return new Object[] {Files.readAllBytes(image.toPath())};
            }
            return new Object[] {text};
        } catch (IOException e) {
            throw new MapleException(e.getMessage());
        } finally {
            image.delete();
        }
    }

    private String run(String statement) throws MapleException {
        String engine = VelreNorSystemConfiguration.getMAPLE_PATH();
        if (engine == null || host == null || host.getHost() == null) {
            throw new MapleException("No engine server configured");
        }
        Process p;
        try {
            p = new ProcessBuilder(engine, "-q").start();
        } catch (IOException e) {
            throw new MapleException("Cannot reach the engine: " + e.getMessage());
        }
        try {
            Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
            String s = statement.trim();
            in.write(s + (s.endsWith(";") || s.endsWith(":") ? "" : ";") + "printf(\"" + DONE + "\\n\");\nquit\n");
            in.close();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String last = "";
            for (String line; (line = out.readLine()) != null;) {
                if (line.contains(", syntax error,")) {
                    throw new MapleStatementException(line);
                }
                if (line.startsWith("Error,") || line.startsWith("Plotting error,")) {
                    throw new MapleException(line);
                }
                int k = line.indexOf(DONE);
                if (k >= 0) {
                    return k > 0 ? line.substring(0, k) : last;
                }
                last = line;
            }
            throw new MapleException("The engine stopped without an answer");
        } catch (IOException e) {
            throw new MapleException(e.getMessage());
        } finally {
            p.destroy();
            try {
                p.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
