package com.tallezo.server.router;

import com.tallezo.maplenet.client.HostInfo;
import com.tallezo.maplenet.client.MapleException;
import com.tallezo.maplenet.client.MapleStatement;
import com.tallezo.maplenet.client.MapleStatementException;
import com.tallezo.maplenet.client.UserInfo;
import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import gateway.question.MapleStatementParser;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

import mml.CachedImage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapleCall {

    private static final Log logger = LogFactory.getLog(MapleCall.class);

    private static MapleServerPool _servers = null;
    private static final String VERIFY_STATEMENT = "1+1;";
    /**
     * Server handed to this call through setMs. releaseServer returns it to the pool and clears
     * it.
     */
    MapleServer ms = null;
    /**
     * Monitor that executeCommand and plot wait on for ms. It is public, so code outside the class
     * can synchronize and notify on it.
     */
    public Object lock = new Object();

    /**
     * Creates the pool lazily and only once. emptyServerPool sets it back to null, so the next
     * command builds a new pool.
     */
    public static synchronized void initializeServerPool() throws IOException {
        if (_servers == null) {
            _servers = new MapleServerPool();
        }
    }

    public static synchronized void emptyServerPool() {
        if (_servers != null) {
            _servers.emptyPool();
            _servers = null;
        }
    }

    public void releaseServer() {
        // If the pool has been emptied meanwhile, ms stays set instead of being returned.
        if (ms != null && _servers != null) {
            _servers.returnServer(ms);
            ms = null;
        }
    }

    /**
     * Wraps a MapleNet command in an anonymous procedure and adds a trailing semicolon when it is
     * missing. For example, "x:=2" becomes "proc() x:=2; end proc();". Null is returned unchanged.
     * The trimmed command must not be empty, because the last-character check needs at least one
     * character.
     */
    private String prepareCommand(String command) {
        if (command != null) {
            String cmd = command.trim();
            if (!";".equals(cmd.substring(cmd.length() - 1))) {
                cmd += ";";
            }
            cmd = "proc() " + cmd + " end proc();";
            if (logger.isDebugEnabled()) {
                logger.debug("prepareCommand :" + cmd.replaceAll("\n", ""));
            }
            return cmd;
        }
        return command;
    }

    /**
     * Return a maple statement using a system wide configured hostinfo and
     * userinfo
     * 
     * @return the Maple Statement
     */
    private MapleStatement getMapleStatement() {
        UserInfo userInfo = new UserInfo(
                VelreNorSystemConfiguration.getMAPLENET_USER(),
                VelreNorSystemConfiguration.getMAPLENET_PASSWORD());
        HostInfo hostInfo = new HostInfo(
                VelreNorSystemConfiguration.getMAPLENET_SERVER(),
                VelreNorSystemConfiguration.getMAPLENET_PORT());
        return new MapleStatement(hostInfo, userInfo);
    }

    /**
     * Method to execute Maple commands.
     * 
     * @param cmd
     *            The Maple command to be executed.
     * @returns A String containing the response from executing the command.
     */
    public String execute(String cmd) throws IOException, MapleSyntaxException {
        // Only the MapleNet path wraps the command. The local server pool gets cmd as given.
        if (VelreNorSystemConfiguration.isUSE_MAPLENET_SERVER()) {
            String command = prepareCommand(cmd);
            return mapleNetExecute(command, null);
        } else {
            return executeCommand(cmd);
        }
    }

    public String mapleNetExecute(String command, MapleStatement statement)
            throws IOException, MapleSyntaxException {
        try {
            // Create the configured statement when none is passed in
            if (statement == null) {
                statement = getMapleStatement();
            }

            statement.execute(command);
            String response = statement.getResponse();
            if (logger.isDebugEnabled()) {
                logger.debug("\nmapleNetExecute/Command :\n|" + command + "|\n"
                        + "\nmapleNetExecute/Response :\n|" + response + "|\n");
            }
            return response;
        } catch (MapleStatementException e) {
            logger.debug("mapleNetExecute/MapleStatementException : ", e);
            throw new MapleSyntaxException(e.getMessage());
        } catch (MapleException e) {
            logger.debug("mapleNetExecute/MapleException : ", e);
            throw new IOException(e.getMessage());
        }
    }

    private String executeCommand(String cmd) throws IOException,
            MapleSyntaxException {
        String result = "";

        try {
            initializeServerPool();
            long time = System.currentTimeMillis();
            try {
                if (ms == null) {
                    // ms is expected to arrive through setMs. This method only waits for it and
                    // never assigns it.
                    _servers.askForServer(this, Thread.currentThread());
                    synchronized (lock) {
                        int counter = 0;
                        // The loop rechecks ms after every wake-up, because wait can return on
                        // timeout, on notify or spuriously. There are at most three waits of 5000
                        // ms, about 15 s, before giving up.
                        while (ms == null) {
                            if (++counter <= 3) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Waiting for server...");
                                }
                                lock.wait(5000);
                            } else {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Timedout waiting for server...");
                                }
                                break;
                            }
                        }
                        // This also logs after a timeout, so "Got SERVER IN" is no proof that ms
                        // is set.
                        if (logger.isInfoEnabled()) {
                            time = System.currentTimeMillis() - time;
                            logger.info("Got SERVER IN " + time);
                        }
                    }
                }
            } catch (InterruptedException iX) {
                time = System.currentTimeMillis() - time;
                if (logger.isInfoEnabled()) {
                    logger.info("INTERRUPTED IN " + time);
                }
            }
            if (ms == null) {
                throw new IOException(
                        MessageUtils
                                .getMessage("MapleCall.CouldNotAccessMapleServerInTime")
                                + " CMD=" + cmd);
            }
            ms.initialize();
            result = ms.execute(cmd);
        } catch (MapleSyntaxException msX) {
            throw msX;
        } catch (IOException ioX) {
            throw ioX;
        } finally {
            // The server goes back to the pool after success or failure. A server that was already
            // set before the call is used and then released too.
            releaseServer();
        }

        return result;
    }

    /**
     * Method to execute Maple plotting commands.
     * 
     * @param cmd
     *            The Maple command to be executed.
     * @returns The path of the file containing the plot.
     */
    public String plot(String cmd, String pDriver, String plotoptions)
            throws IOException {
        // MapleNet plots do their own cache check and placeholder handling in mapleNetPlot.
        if (VelreNorSystemConfiguration.isUSE_MAPLENET_SERVER()) {
            return mapleNetPlot(cmd, pDriver, plotoptions);
        }

        String fileName = getExistingFileName(cmd, pDriver, plotoptions);
        if (fileName != null) {
            return fileName;
        }

        try {
            initializeServerPool();
            long time = System.currentTimeMillis();
            try {
                if (ms == null) {
                    _servers.askForServer(this, Thread.currentThread());
                    synchronized (lock) {
                        int counter = 0;
                        while (ms == null) {
                            if (++counter <= 3) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Waiting for server...");
                                }
                                lock.wait(5000);
                            } else {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Timedout waiting for server...");
                                }
                                break;
                            }
                        }
                        if (logger.isInfoEnabled()) {
                            time = System.currentTimeMillis() - time;
                            logger.info("Got SERVER IN " + time);
                        }
                    }
                }
            } catch (InterruptedException iX) {
                time = System.currentTimeMillis() - time;
                if (logger.isInfoEnabled()) {
                    logger.info("INTERRUPTED IN " + time);
                }
            }
            if (ms == null) {
                throw new IOException(
                        MessageUtils
                                .getMessage("MapleCall.CouldNotAccessMapleServerInTime"));
            }
            ms.initialize();
            return ms.plot(cmd, pDriver, plotoptions);
        } catch (IOException ioX) {
            throw ioX;
        } finally {
            releaseServer();
        }
    }

    /**
     * Looks for a plot already cached on disk. The key is cmd plus options, with null options
     * treated as empty, so "plot(x)" with options "w" and "plot(x)w" with null options share one
     * file.
     */
    private String getExistingFileName(String cmd, String pDriver,
            String options) {
        String tmp = cmd + (options == null ? "" : options);
        // Equal strings intern to one object, so threads checking the same key are serialized.
        // Different keys do not block each other.
        synchronized (tmp.intern()) {
            File plot = new CachedImage(tmp, pDriver).getFile();
            if (plot.exists()) {
                return plot.getAbsolutePath();
            }
        }
        return null;
    }

    private String mapleNetPlot(String command, String plotDriver,
            String plotOptions) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting mapleNetPlot");
        }

        // With no explicit options, the configured size is used, as "width=W,height=H". An
        // explicit value replaces it whole, so the configured size is then not added.
        String options = (plotOptions == null) ? "width="
                + VelreNorSystemConfiguration.getMAPLE_PLOT_WIDTH() + ","
                + "height="
                + VelreNorSystemConfiguration.getMAPLE_PLOT_HEIGHT() : plotOptions;
        String tmp = command + options;
        File plot = null;
        // Same interned-key lock as getExistingFileName. Creating the empty placeholder inside it
        // means only one thread per key gets past the exists check to render.
        synchronized (tmp.intern()) {

            // First, check if this plot has already been created.
            plot = new CachedImage(tmp, plotDriver).getFile();
            if (plot.exists()) {
                return plot.getAbsolutePath();
            } else {
                // We'll create the file now, so the next plot doesn't have to.
                plot.createNewFile();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Finished checking existing plot");
        }

        String[] request = new String[1];
        // One statement sets the plot options and then runs the command. For example, options
        // "width=400,height=300" and command "plot(x)" give
        // interface(plotoptions="width=400,height=300"):plot(x);
        request[0] = "interface(plotoptions=\"" + options + "\"):" + command
                + ";";
        if (logger.isDebugEnabled()) {
            logger.debug("Finished generating the command");
        }

        try {
            MapleStatement statement = getMapleStatement();
            statement.setImageFormat(MapleStatement.IMAGEFORMAT_GIFBYTES);

            if (logger.isDebugEnabled()) {
                logger.debug("Finished creating MapleNet Statement");
            }

            Object[] response = statement.doMaple(request);
            if (logger.isDebugEnabled()) {
                logger.debug("Finished executing MapleNet doMaple");
            }

            // Only a byte array or an Image fills the file. Any other response leaves it empty,
            // and the length check below then deletes it and returns null.
            if (response[0] instanceof byte[]) {
                ImageProcessor.bytesToFile((byte[]) response[0], plot);
            } else if (response[0] instanceof Image) {
                ImageProcessor imageProcessor = new ImageProcessor();
                imageProcessor
                        .imageToFile((Image) response[0], plot, plotDriver);
            }

            if (logger.isDebugEnabled()) {
                logger.debug(command + ";");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Finishing mapleNetPlot");
            }
            if (plot.length() == 0) {
                plot.delete();
                return null;
            } else {
                return plot.getAbsolutePath();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } finally {
            // Runs after a success, an empty result or an exception. A zero-length placeholder is
            // removed so a later call does not return it as a cached plot.
            if (plot.length() == 0) {
                // in case of error delete the file
                plot.delete();
            }
        }
    }

    /**
     * Verify that the configured Maplenet server is still communicating
     * 
     * @return if Maplenet server is still alive
     * 
     */
    public boolean verifyMapleNetConnection() {
        return verifyMapleNetConnection(getMapleStatement());
    }

    /**
     * Verify that a given Maplenet server is still communicating
     * 
     * @param statement
     *            with given server and port
     * @return if Maplenet server is still alive
     * 
     */
    public boolean verifyMapleNetConnection(MapleStatement statement) {
        // Returns false without contacting anything when MapleNet is not in use.
        if (!VelreNorSystemConfiguration.isUSE_MAPLENET_SERVER()) {
            return false;
        }

        try {
            MapleStatementParser parser = new MapleStatementParser();
            // The result of "1+1;" is discarded. Only whether an exception is thrown decides the
            // outcome.
            String cmd = parser.parseStatement(new String[] { VERIFY_STATEMENT });

            // Execute a simple command on the maplenet server
            mapleNetExecute(cmd, statement);
            return true;
        } catch (Exception e) {
            // The log names the host, port and user, but not the password.
            StringBuffer sb = new StringBuffer();
            sb.append("Error while verifying MapleNet connection:").append("\n");
            sb.append("server: ").append(statement.getHost().getHost())
                    .append(":").append(statement.getHost().getPort())
                    .append("\n");
            sb.append("user: ").append(statement.getUser().getUser());
            logger.error(sb, e);
            return false;
        }
    }

    /**
     * Verify that the configured Math App server is still communicating
     * 
     * @return if Math App server is still alive
     * 
     */
    public boolean verifyMathAppConnection() {
        if (!VelreNorSystemConfiguration.isENABLE_MATHAPP_QUESTION()) {
            return false;
        }

        MapleStatement statement = getMathAppStatement();

        try {
            MapleStatementParser parser = new MapleStatementParser();
            String cmd = parser.parseStatement(new String[] { VERIFY_STATEMENT });

            // Execute a simple command on the maplenet server
            mapleNetExecute(cmd, statement);
            return true;
        } catch (Exception e) {
            StringBuffer sb = new StringBuffer();
            sb.append("Error while verifying Math App connection:").append("\n");
            sb.append("server: ").append(statement.getHost().getHost())
                    .append(":").append(statement.getHost().getPort())
                    .append("\n");
            sb.append("user: ").append(statement.getUser().getUser());
            logger.error(sb, e);
            return false;
        }
    }
    
    /**
     * Verify the connection to the configured Maple or MapleNet server
     * 
     * @return if the configured server is still alive
     * 
     */
    public boolean verifyMapleConnection() {
        if (VelreNorSystemConfiguration.isUSE_MAPLENET_SERVER()) {
            return verifyMapleNetConnection(
                    VelreNorSystemConfiguration.getMAPLENET_SERVER(), 
                    VelreNorSystemConfiguration.getMAPLENET_PORT(), 
                    VelreNorSystemConfiguration.getMAPLENET_USER(), 
                    VelreNorSystemConfiguration.getMAPLENET_PASSWORD());
        } else {
            return verifyMapleConnection(VelreNorSystemConfiguration.getMAPLE_PATH());
        }
    }
    
    /**
     * Verify that the execution of Maple is still viable
     * 
     * @param maplePath
     *           to the maple binary, used in the error message
     * @return if Maple execution is still alive
     * 
     */
    public boolean verifyMapleConnection(String maplePath) {

        // maplePath is used only in the error message. The check runs through the local server
        // pool whatever path is passed.
        try {
            MapleStatementParser parser = new MapleStatementParser();
            String cmd = parser.parseStatement(new String[] { VERIFY_STATEMENT });

            // Execute a simple command on the maple server
            this.executeCommand(cmd);
            return true;
        } catch (Exception e) {
            logger.error(String.format("Error while verifying Maple execution with path '%s'.", maplePath), e);
            return false;
        }
    }
    
    /**
     * Verify that a given Maplenet server is still communicating
     * 
     * - does NOT read or change any system configuration
     * 
     * @param mapleNetServer
     *           the maplenet server
     * @param mapleNetPort
     *           the port for the maplenet server
     * @param mapleNetUser
     *           the MapleNet user
     * @param mapleNetPassword 
     *           the MapleNet password
     * @return if Maplenet server is still alive
     * 
     */
    public boolean verifyMapleNetConnection(String mapleNetServer, int mapleNetPort, String mapleNetUser, String mapleNetPassword){
        // Unlike the statement-based overload, this one does not check whether MapleNet is
        // enabled. It tests exactly the values passed in.
        try {
            MapleStatementParser parser = new MapleStatementParser();
            String cmd = parser.parseStatement(new String[] { VERIFY_STATEMENT });

            // configure hostInfo and userInfo
            HostInfo hostInfo = new HostInfo(mapleNetServer,mapleNetPort);
            UserInfo userInfo = new UserInfo(mapleNetUser, mapleNetPassword);
            
            // Execute a simple command on the maplenet server
            mapleNetExecute(cmd, new MapleStatement(hostInfo,userInfo));
            return true;
        
        } catch (Exception e) {
            logger.error(String.format("Error while verifying MapleNet execution with server '%s'.", mapleNetServer), e);
            return false;
        }
    }
        

    /**
     * Hook for subclasses to perform additional operations.
     */
    public void callback() {
        // The default implementation does nothing.
    }

    public MapleServer getMs() {
        return ms;
    }

    public void setMs(MapleServer ms) {
        this.ms = ms;
    }

    /**
     * Reduces the number of servers in the server pool to at the most the given
     * maximum.
     */
    public static void shrinkPool(int maxNumOfServers) {
        // Does nothing until the pool has been created.
        if (_servers != null) {
            _servers.shrinkPool(maxNumOfServers);
        }
    }
    
    


    /**
     * Performs a task pointed to by 'action' for a particular worksheet on the
     * MapleNet server and returns a string of the page output
     * 
     * @param worksheet
     *            full path to worksheet file
     * @param wpkey
     *            the key that is attached to the worksheet at generation time
     * @param data
     *            not used
     * @param action
     *            task will be executed on the worksheet specified by the
     *            worksheet and wpkey parameters
     * @return the trimmed output of the hosted page, or an empty string if
     *         the page could not be contacted
     * 
     */
    public String performMathAppAction(String worksheet, String wpkey,
            String data, String action) {
        // Values are appended as given, so they must already be safe in a URL. The result has the
        // form W?wp_key=K&cmd=query&option=A. data is not part of the request.
        StringBuilder sb = new StringBuilder();

        sb.append(worksheet);
        sb.append("?wp_key=").append(wpkey);
        sb.append("&cmd=query&option=").append(action);

        return getURLContent(sb.toString());
    }

    /**
     * Return the location of where the MathApp worksheet questions should be
     * uploaded
     * 
     * @return the directory location of where the MathApp worksheet questions
     *         should be uploaded
     */
    public static URL getMathAppURL() {
        StringBuilder sb = new StringBuilder();
        MapleStatement ms = getMathAppStatement();
        HostInfo host = ms.getHost();

        // The scheme comes from the current web context, and the host and port come from the
        // MathApp configuration.
        sb.append(UTF8Filter.webContext().getServerScheme() + "://");
        sb.append(host.getHost()).append(":").append(host.getPort());
        sb.append("/maplenet/velrenor/worksheets/");

        try {
            return new URL(sb.toString());
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Return MathApp server URL (root, without service path)
     * 
     * @return MathApp server URL
     */
    public static URL getMathAppServerURL() {
        StringBuilder sb = new StringBuilder();
        MapleStatement ms = getMathAppStatement();
        HostInfo host = ms.getHost();

        sb.append(UTF8Filter.webContext().getServerScheme() + "://");
        sb.append(host.getHost()).append(":").append(host.getPort());

        try {
            return new URL(sb.toString());
        } catch (Exception e) {
        }
        return null;
    }    
    
    /**
     * Create a maple statement for MathApp
     * 
     * @return the Maple Statement
     */
    private static MapleStatement getMathAppStatement() {

        HostInfo hostInfo = new HostInfo(VelreNorSystemConfiguration.getMATHAPP_SERVER(),
                VelreNorSystemConfiguration.getMATHAPP_PORT());
        UserInfo userInfo = new UserInfo("","");

        return new MapleStatement(hostInfo, userInfo);
    }

    /**
     * Makes a network request into a MATHAPP server to close a particular
     * worksheet
     * 
     * @param worksheet
     *            full path to the worksheet
     * @param wpkey
     *            key value that is linked to the the worksheet this was
     *            assigned during generation
     */
    public String closeWorksheet(String worksheet, String wpkey) {

        StringBuilder sb = new StringBuilder();

        sb.append(worksheet);
        sb.append("?wp_key=").append(wpkey);
        sb.append("&cmd=close");

        return getURLContent(sb.toString());

    }
    
    /**
     * Instructs MathApp to change the status of debugging of a worksheet page
     * @param worksheet
     * @param wpkey
     * @param debugCode
     *            the debugging setting to send to the page
     * @return the page output
     */
    public String debugMathAppAction(String worksheet, String wpkey, String debugCode) {

        StringBuilder sb = new StringBuilder();

        sb.append(worksheet);
        sb.append("?wp_key=").append(wpkey);
        sb.append("&cmd=debug&statements=").append(debugCode);
        return getURLContent(sb.toString());
    }

    /**
     * Fetches the content of a URL
     * 
     * @param urlString
     *            the URL as a string to fetch
     * @return the trimmed content the requested URL returned, or what was read
     *         before an error
     */
    public static String getURLContent(String urlString) {
        StringBuffer sb = new StringBuffer();
        StringBuffer logBuffer = new StringBuffer();

        logBuffer.append("Contacting Maplenet server for MathApp question:")
                .append("\n");
        logBuffer.append("url: ").append(urlString).append("\n");

        if (logger.isDebugEnabled()) {
            logger.debug(logBuffer);
        }

        Reader in = null;
        try {
            URL url = new URL(urlString);
            URLConnection u = url.openConnection();
            // An InputStreamReader built without a charset decodes with the platform default
            // charset.
            in = new BufferedReader(new InputStreamReader(u
                    .getInputStream()));
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Response: " + sb.toString());
            }

        } catch (Exception e) {
            // When debug is on, the URL was already logged above, so it is not repeated here.
            logger.error((logger.isDebugEnabled()) ? "" : logBuffer, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return sb.toString().trim();

    }

    /**
     * Uploads a whole worksheet to MathApp
     * 
     * @param mwURL
     *            URL to the remote worksheet for upload
     * @param classDir
     *            directory the worksheet resides under
     * @param fileName
     *            name of the worksheet
     * @return the number returned by MathApp, 0 when a shared file system is
     *         used, or -1 on failure
     */
    public static synchronized int uploadWorksheet(String mwURL,
            String classDir, String fileName) {

        // A shared file system needs no upload, so 0 is returned without contacting MathApp.
        if (VelreNorSystemConfiguration.isMATHAPP_SHARED_FILESYSTEM()) {
            return 0;
        }

        StringBuffer sb = new StringBuffer();

        sb.append(MapleCall.getMathAppServerURL().toString());
        sb.append("/maplenet/util/uploadTAWorksheet.jsp");
        sb.append("?classFolder=").append(classDir);
        sb.append("&mw=").append(fileName);
        sb.append("&mwURL=").append(mwURL);

        try {
            // The trimmed response must be plain integer text. An empty response, as getURLContent
            // gives after a failed connection, or any non-numeric text yields -1.
            return Integer.parseInt(MapleCall.getURLContent(sb.toString()));
        } catch (Exception e) {
        }
        return -1;
    }

}
