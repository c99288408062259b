/*
 * Runs statements, plots and a network call through MapleCall, with the system settings pointing
 * MaplePath at the script stubs/cas-engine.sh and a pool of one to two servers. setUp loads those
 * settings once before the tests and tearDown empties the server pool after them. One test reloads
 * the settings with a path where no engine exists and restores them in a finally block, so later
 * tests reach the script again.
 */
package com.tallezo.server.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tallezo.maplenet.client.HostInfo;
import com.tallezo.maplenet.client.MapleStatement;
import com.tallezo.maplenet.client.UserInfo;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.SystemPropertyDTO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Statements run through the pool of engine processes, here the stand-in stubs/cas-engine.sh. */
public class MapleCallTest {

    /** Points MaplePath at the stand-in engine and keeps the pool small. */
    public static void useStandInEngine() {
        TestDatabase.use();
        // MAPLE_MIN_SERVERS and MAPLE_MAX_SERVERS bound the pool at one and two processes;
        // USE_MAPLENET is set to "false".
        reload(new String[][] {{"MaplePath", new File("stubs/cas-engine.sh").getAbsolutePath()},
            {"MAPLE_MIN_SERVERS", "1"}, {"MAPLE_MAX_SERVERS", "2"}, {"USE_MAPLENET", "false"}});
    }

    /** Reloads the system settings with these keys and values. */
    private static void reload(String[][] values) {
        // Each key and value pair becomes one SystemPropertyDTO; only the pairs given here are
        // passed to the reload.
        List<SystemPropertyDTO> props = new ArrayList<SystemPropertyDTO>();
        for (String[] kv : values) {
            SystemPropertyDTO p = new SystemPropertyDTO();
            p.setKey(kv[0]);
            p.setValue(kv[1]);
            props.add(p);
        }
        VelreNorSystemConfiguration.reload(props);
    }

    @BeforeClass
    public static void setUp() {
        useStandInEngine();
    }

    @AfterClass
    public static void tearDown() {
        MapleCall.emptyServerPool();
    }

    @Test
    public void statementsAndTheirErrors() throws Exception {
        // Results come back as the engine's text: (x+1)^2 minus its expansion is zero, so evalb
        // gives "true"; (x+1)-(x+2) is -1, so "false".
        assertEquals("true", new MapleCall().execute("evalb(((x+1)^2)-(x^2+2*x+1)=0);"));
        assertEquals("false", new MapleCall().execute("evalb((x+1)-(x+2)=0);"));
        // An unparsable statement must surface as MapleSyntaxException, while an evaluation error
        // such as 1/0 must surface as IOException; fail runs only if no exception came.
        try {
            new MapleCall().execute("evalb((x+)=0);");
            fail("syntax error expected");
        } catch (MapleSyntaxException expected) {
        }
        try {
            new MapleCall().execute("1/0;");
            fail("engine error expected");
        } catch (IOException expected) {
        }
        assertEquals("5/6", new MapleCall().execute("1/2+1/3;"));
    }

    /** A server that can't start while the pool is refilled leaves the free one serving. */
    @Test
    public void aServerThatFailsToStartLeavesTheOthersServing() throws Exception {
        assertEquals("2", new MapleCall().execute("1+1;"));
        // The first call above has started a server; now the minimum is raised to 2 with a path
        // where no engine exists, so refilling the pool cannot start a second one and the same sum
        // must still come back as "2".
        reload(new String[][] {{"MaplePath", new File("stubs/no-such-engine").getAbsolutePath()}, {"MAPLE_MIN_SERVERS", "2"}});
        try {
            assertEquals("2", new MapleCall().execute("1+1;"));
        } finally {
            // Even when the assertion fails, the engine path and pool limits go back to those of
            // setUp.
            useStandInEngine();
        }
    }

    @Test
    public void plotsAndTheNetworkClient() throws Exception {
        // plot returns the path of the image file; the width of 40 set in the options is read back
        // from the file through ImageIO.
        String path = new MapleCall().plot("plot(x^2, x=0..1)", "gif", "width=40,height=30");
        assertEquals(40, ImageIO.read(new File(path)).getWidth());
        String again = new MapleCall().plot("plot(x^2, x=0..1)", "gif", "width=40,height=30");
        // The same statement, driver and options give the same path again.
        assertEquals(path, again);
        velreNor.plotserver.PlotGenerator plots = new velreNor.plotserver.PlotGenerator();
        plots.setDriver("gif");
        // The second element of the size is the height, which is the one checked below.
        plots.setSize(new int[] {60, 20});
        assertEquals(20, ImageIO.read(new File(plots.generatePlot("plot(sin(x), x=0..Pi)"))).getHeight());

        // The statement is built for localhost on port 0 with user "u"; mapleNetExecute must still
        // evaluate 1+1 to "2".
        MapleStatement st = new MapleStatement(new HostInfo("localhost", 0), new UserInfo("u", "p"));
        assertEquals("2", new MapleCall().mapleNetExecute("1+1;", st));
    }
}
