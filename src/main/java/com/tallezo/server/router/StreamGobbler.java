package com.tallezo.server.router;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Reads a stream of an engine process to its end, so that a stopping process is not blocked. */
public class StreamGobbler extends Thread {
    private static final Log logger = LogFactory.getLog(StreamGobbler.class);

    private final InputStream in;

    public StreamGobbler(MapleServer server, InputStream in, String name) {
        super(name);
        this.in = in;
        setDaemon(true);
    }

    public void run() {
        byte[] buf = new byte[4096];
        try {
            while (in.read(buf) >= 0) {
                // discarded
            }
        } catch (IOException e) {
            logger.debug(getName() + " closed: " + e.getMessage());
        }
    }
}
