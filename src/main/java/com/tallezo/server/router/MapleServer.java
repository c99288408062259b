package com.tallezo.server.router;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import mml.CachedImage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maple server, manages communication with a Maple instance.
 */
public class MapleServer {

    /**
     * Appended to every command sent by execute and plot. The leading semicolon ends the caller's
     * statement, and the printed marker tells the read loop that the reply is complete.
     */
    private final static String PRINTF_COMMAND = ";printf(\"_WMI_GRADER_DONE_\\n\");";//$NON-NLS-1$

    /**
     * The restart clears any state left by earlier commands. prettyprint=0 and an infinite
     * screenwidth keep each result on one line, so a single readLine gets a whole answer.
     * initialize expects the printed marker as the very first line it reads.
     */
    private final static String INIT_COMMAND = "kernelopts(restartjvm=false):restart:interface(prettyprint=0,screenwidth=infinity):printf(\"_WMI_GRADER_INIT_\\n\");";//$NON-NLS-1$

    /**
     * Returned by mapleExitValue while the process has no exit value yet. It is never a real
     * exit value here.
     */
    private static final int MAPLE_STILL_RUNNING = -1;

    private static final Log logger = LogFactory.getLog(MapleServer.class);

    private boolean _crashed = false;

    private Process _mapleprocess;

    private int _restarts;

    private String _maplePath = null;

    private MapleBuffer _in;

    private PrintStream _out;

    private BufferedInputStream _err;

    /**
     * Creates a new Maple engine using the default Maple path.
     * 
     * @throws IOException
     *             if a Maple engine cannot be launched.
     */
    protected MapleServer() throws IOException {
        start();
    }

    /**
     * Creates a new Maple engine that launches the Maple at MAPLE.
     * 
     * @param maple
     *            the path for the maple engine to launch
     * @throws IOException
     */
    protected MapleServer(String maple) throws IOException {
        _maplePath = maple;
        start();
    }

    protected boolean isCrashed() {
        return _crashed;
    }

    /**
     * Starts a Maple engine using the path MAPLE.
     * 
     * Establishes the input, output, and error buffers.
     * 
     * @throws IOException is a Maple process cannot be created.
     */
    private void start() throws IOException {
        String maple;

        if (_maplePath == null) {
            maple = VelreNorSystemConfiguration.getMAPLE_PATH();
        } else {
            maple = _maplePath;
        }

        info("Starting Maple Session using path " + maple);//$NON-NLS-1$

        String[] options;

        try {
            // Each option is a separate array element, so each one reaches the process as exactly
            // one argument, even when it holds a space.
            options = new String[] {
                    maple,
                    "-q",//$NON-NLS-1$
                    "-e 0",//$NON-NLS-1$
                    "-T "+VelreNorSystemConfiguration.getMAPLE_CPU_LIMIT()//$NON-NLS-1$
            };

            _mapleprocess = Runtime.getRuntime().exec(options);

            assignOutputInputErrorStreams();
            // Discards startup output that is already buffered, so the first reply read belongs to
            // the first command.
            clearOutputInputErrorStreams();

            // Every launch resets the counters, so initialize's restart limit counts only calls
            // made since the latest start.
            _restarts = 0;
            _crashed = false;
        } catch (IOException e) {
            // The crashed flag makes the pool stop this server instead of reusing it when it is
            // returned.
            _crashed = true;
            this.error("Fatal exception starting Maple.  Check server output log for the stack trace.");//$NON-NLS-1$
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Assigns mapleInput, mapleOutput and mapleError.
     * 
     * @throws IOException if any of the streams cannot be assigned.
     */
    private void assignOutputInputErrorStreams() throws IOException {
        _err = (new BufferedInputStream(_mapleprocess.getErrorStream()));
        _in = new MapleBuffer(new BufferedInputStream(_mapleprocess.getInputStream()));
        _out = new PrintStream(_mapleprocess.getOutputStream());

        if (_out == null || _in == null || _err == null) {
            throw new IOException("Cannot create Maple streams.");//$NON-NLS-1$
        }
    }

    /**
     * Clears mapleInput, mapleOutput and mapleError of pending input or output operations.
     * 
     * @throws IOException if there is a problem clearing the streams.
     */
    private void clearOutputInputErrorStreams() throws IOException {

        InputStream in = _mapleprocess.getInputStream();

        if (_out == null || in == null || _err == null) {
            throw new IOException("Cannot create Maple streams.");//$NON-NLS-1$
        }

        _out.flush();

        BufferedReader errbr = new BufferedReader(new InputStreamReader(_err));

        clearStream(errbr);

        // This reuses _in rather than wrapping the raw stream again, so characters already
        // buffered inside _in are discarded too.
        BufferedReader inbr = _in;

        clearStream(inbr);
    }

    /**
     * Reads the error stream and returns its contents, if any.
     * 
     * @return a <code>String</code> holding any error messages present in the error stream.
     * @throws IOException
     */
    private String readErrorStream() throws IOException {
        String line = null;
        String message = "";//$NON-NLS-1$

        BufferedReader errbr = new BufferedReader(new InputStreamReader(_err));

        // This stops as soon as no bytes are immediately available, so it returns what the process
        // has already written rather than waiting for more.
        while (_err.available() > 0 && (line = errbr.readLine()) != null) {
            message += line + "\n";//$NON-NLS-1$
        }

        return message;
    }

    /**
     * Order matters: ask the engine to quit, drain and close the pipes (only while the pool runs),
     * force-kill it, then briefly wait for the exit. Exceptions are printed, not thrown, so
     * restart always goes on to start.
     */
    protected void stop() {
        info("Stopping Maple Session ...");//$NON-NLS-1$

        try {
            // Give the Maple engine a chance to close cleanly first.
            sendStopCommand();

            if (PoolMonitor.isRun()) {
                clearAndCloseStreams();
            }

            _mapleprocess.destroy();

            waitForMapleToStop();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Sends a sequence of nested Maple quit commands to the Maple engine's input.
     */
    private void sendStopCommand() {
        String stopCommand = ":\n:\nquit:\n:\ndone:\n:\ndone:\n:\nquit:\n\"\n:\n:\nquit:";//$NON-NLS-1$
        if (_out != null) {
            _out.println(stopCommand);
            _out.flush();
        }
    }

    private void clearAndCloseStreams() {
        // Configured in seconds. A limit of 30 gives 30000 ms for each join, so closing can wait
        // up to twice that.
        long timeout = VelreNorSystemConfiguration.getMAPLE_TIME_LIMIT() * 1000;

        // Each pipe is handed to its own thread before the streams are closed.
        StreamGobbler inGobbler = new StreamGobbler(this, _mapleprocess.getInputStream(), "INPUT STREAM");//$NON-NLS-1$
        StreamGobbler errGobbler = new StreamGobbler(this, _mapleprocess.getErrorStream(), "ERROR STREAM");//$NON-NLS-1$

        inGobbler.start();
        errGobbler.start();

        try {
            inGobbler.join(timeout);
        } catch (InterruptedException e) {
            // Ignored; go on closing the streams.
        }

        try {
            errGobbler.join(timeout);
        } catch (InterruptedException e) {
            // Ignored; go on closing the streams.
        }

        if (_out != null) {
            try {
                _out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (_in != null) {
            try {
                _in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (_err != null) {
            try {
                _err.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts the Maple engine.
     * 
     * @throws IOException
     */
    protected void restart() throws IOException {
        // start launches a new process and resets _restarts and _crashed.
        stop();
        start();
    }

    /**
     * Waits for the Maple process associated with this server to terminate.
     * 
     * @return the exit value of the Maple process.
     * 
     * @throws InterruptedException
     *             if the thread is interrupted.
     */
    private int waitForMapleToStop() throws InterruptedException {
        // Polls every 50 ms and gives up after 11 sleeps (about 550 ms). It then returns
        // MAPLE_STILL_RUNNING if the process has not exited.
        int exitValue = MAPLE_STILL_RUNNING;
        int counter = 0;

        while ((exitValue = mapleExitValue()) == MAPLE_STILL_RUNNING) {
            Thread.sleep(50);
            if (++counter > 10) {
                break;
            }
        }

        return exitValue;
    }

    /**
     * Query to find out if the Maple process associated with this server has terminated.
     * 
     * @return the exit value of the Maple process or <code>MAPLE_STILL_RUNNING</code> to indicate
     *         that the Maple process has not terminated.
     */
    private int mapleExitValue() {
        try {
            // Process.exitValue throws IllegalThreadStateException while the process is still
            // running.
            return _mapleprocess.exitValue();
        } catch (IllegalThreadStateException x) {
            return MAPLE_STILL_RUNNING;
        }
    }

    /**
     * Initialize the server engine and verify its behavior. We handle the case of an engine that does
     * not respond as expected by attempting to kill and recreate the engine and try to rerun the
     * init command twice.
     * 
     * @throws IOException
     *             if any one of the set-up commands fails.
     */
    protected void initialize() throws IOException {

        // The comparison uses the value before the increment. With a limit of 5, the seventh call
        // since the last start restarts the engine, and start sets the count back to 0.
        if (_restarts++ > VelreNorSystemConfiguration.getMAPLE_MAX_RESTARTS()) {
            info("Maple session exceeded maximum restarts of "//$NON-NLS-1$
                    + VelreNorSystemConfiguration.getMAPLE_MAX_RESTARTS() + " ... ");//$NON-NLS-1$
            restart();
        }

        try {
            // Failures are only logged. Output left in the streams would otherwise be read as the
            // reply to INIT_COMMAND.
            clearOutputInputErrorStreams();
        } catch (IOException x) {
            this.error("Error during Maple server initialization: error clearing streams.");
            x.printStackTrace();
        }

        // At most two attempts. After the first failure the engine is restarted and the command is
        // sent once more. A second failure throws from handleInitializationFailure.
        int counter = 1;

        // we re-try through the variable initialization portion only once:
        while (counter < 3) {
            String check = null;

            try {
                this.debug("To Maple   --> " + INIT_COMMAND);//$NON-NLS-1$
                _out.println(INIT_COMMAND);
                _out.flush();
                check = _in.readLine();

                this.debug("From Maple --> " + (check == null ? "" : check));//$NON-NLS-1$ //$NON-NLS-2$

                if (check != null && check.equals("_WMI_GRADER_INIT_")) {//$NON-NLS-1$
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            handleInitializationFailure(check, counter);

            counter++;
        }
    }

    /**
     * Utility method to clear out any residual output from Maple.
     * 
     * @param reader
     *            the stream to clear.
     * 
     * @throws IOException
     *             if there's a problem reading the stream.
     */
    private void clearStream(BufferedReader reader) throws IOException {
        int c;
        boolean firstTime = true;

        // ready() never blocks, so clearing stops at the first moment nothing is buffered. Output
        // that arrives later stays in the stream.
        while (reader.ready()) {
            c = reader.read();

            if (logger.isDebugEnabled()) {
                if (firstTime) {
                    this.debug("Clearing stranded Maple output --> ");//$NON-NLS-1$
                }
                
                // we do this in order to really show the trash state of the protocol:
                logger.debug(new Character((char)c));
            }

            firstTime = false;
        }
    }

    /**
     * The engine is restarted even on the final attempt, so it is fresh when the exception reaches
     * the caller.
     */
    private void handleInitializationFailure(String check, int counter) throws IOException {
        this.error("Maple session failed "//$NON-NLS-1$
                + counter + " check: " + (check == null ? "" : check));//$NON-NLS-1$ //$NON-NLS-2$

        restart();

        if (counter == 2) {
            throw new IOException(MessageUtils.getMessage("MapleServer.Exception.CannotInitializaeMapleServer"));//$NON-NLS-1$
        }
    }

    /**
     * The restart drops any unread output of the failed command before the caller rethrows.
     */
    private void handleExecutionFailure(String message) throws IOException {
        this.error("Maple execution failed: " + message);//$NON-NLS-1$

        restart();
    }

    /**
     * This method runs the given Maple command on the engine and checks each line read for Maple errors.
     * 
     * @param cmd
     *            the command to evaluate.
     * @return The string result returned from Maple
     * 
     * @exception IOException
     *                on readline error
     */
    protected synchronized String execute(String cmd) throws IOException,
            MapleSyntaxException {
        // One command at a time per server. Lines are read until one contains the done marker. The
        // result is the last line before the marker, or the text in front of the marker on that
        // line. For example, "a", "b" then "c_WMI_GRADER_DONE_" gives "c", while "a" then
        // "_WMI_GRADER_DONE_" gives "a".
        String currentResult = ""; //$NON-NLS-1$
        String returnValue = ""; //$NON-NLS-1$
        String command = cmd + PRINTF_COMMAND;

        this.debug("To Maple   --> " + command); //$NON-NLS-1$

        _out.println(command);
        _out.flush();

        // maxDelay is in milliseconds, and elapsed holds the start time. The overall limit is
        // checked only after each readLine returns, and each readLine can itself wait up to the
        // same limit.
        long maxDelay = VelreNorSystemConfiguration.getMAPLE_TIME_LIMIT() * 1000;
        long elapsed = System.currentTimeMillis();
        boolean stillProcessing = true;

        // The size limit is in kilobytes: 64 allows 65536 characters. returnValue holds only the
        // latest line when this is checked.
        while (stillProcessing) {
            // Have we exceeded the limit of acceptable IO for this server?
            if (returnValue.length() > (VelreNorSystemConfiguration.getMAPLE_SIZE_LIMIT() * 1024)) {
                throw new IOException(MessageUtils
                        .getMessage("MapleServer.Exception.SizeExceededWhileReadingInput",
                                new Object[] {
                                    VelreNorSystemConfiguration.getMAPLE_SIZE_LIMIT()
                                }));//$NON-NLS-1$
            }

            try {
                currentResult = _in.readLine();
                // Have we taken too long to process this request?
                if ((System.currentTimeMillis() - elapsed) > maxDelay) {
                    throw new IOException(MessageUtils.getMessage("MapleServer.Exception.TimeoutWhileReadingInput"));//$NON-NLS-1$
                }
            } catch (IOException ioe) {
                // Restarting before rethrowing keeps the rest of this command's output from being
                // read as the next command's reply.
                this.handleExecutionFailure(ioe.getMessage());

                throw ioe;
            }

            this.debug("From Maple --> " + currentResult); //$NON-NLS-1$

            try {
                // Every line, including the final marker line, is checked before the marker is
                // looked for. A null line means the stream ended.
                checkMapleError(cmd, currentResult);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } catch (MapleSyntaxException e) {
                e.printStackTrace();
                stillProcessing = false;
                throw e;
            }

            // lastIndexOf keeps everything before the final marker on the line.
            if (currentResult.lastIndexOf("_WMI_GRADER_DONE_") > -1) { //$NON-NLS-1$
                int ind = currentResult.lastIndexOf("_WMI_GRADER_DONE_"); //$NON-NLS-1$
                // Remove the trailing escape sequence before returning the result:
                currentResult = currentResult.substring(0, ind);
                stillProcessing = false;
                this.debug("Maple computation -> succesful end of transaction"); //$NON-NLS-1$
                if (currentResult.length() > 0) {
                    returnValue = currentResult;
                }
            } else {
                returnValue = currentResult;
            }
            this.debug("returnValue = " + returnValue); //$NON-NLS-1$
        }
        this.debug("r:  " + currentResult + "\npr: " + returnValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return returnValue;
    }

    private String checkMapleError(String cmd, String currentResult) throws IOException,
            MapleSyntaxException {
        String errorMessage = ""; //$NON-NLS-1$

        // Every branch but the last throws, so the returned value is always empty. The ", syntax
        // error," test comes before the "Error," prefix, so a line matching both raises
        // MapleSyntaxException.
        if (currentResult == null) { // exception: the read line is null
            errorMessage = "abort"; //$NON-NLS-1$
            this.debug("Maple computation aborted."); //$NON-NLS-1$
            throw new IOException(MessageUtils
                    .getMessage("MapleServer.Exception.MapleComputationAborted"));//$NON-NLS-1$
        } else if (currentResult.indexOf(", syntax error,") != -1) { //$NON-NLS-1$
            errorMessage = "syntax error"; //$NON-NLS-1$
            this.debug("Maple computation syntax error:\n" + cmd); //$NON-NLS-1$
            throw new MapleSyntaxException(currentResult);
        } else if (currentResult.startsWith("Error,")) { // Maple reported an error: //$NON-NLS-1$
            errorMessage = "error"; //$NON-NLS-1$
            this.debug("Maple computation error."); //$NON-NLS-1$
            throw new IOException(MessageUtils.getMessage("MapleServer.Exception.MapleComputationError"));//$NON-NLS-1$
        } else if (currentResult.startsWith("Plotting error,")) { //$NON-NLS-1$
            errorMessage = "plotting error"; //$NON-NLS-1$
            this.debug("Maple computation error."); //$NON-NLS-1$
            throw new IOException(MessageUtils.getMessage("MapleServer.Exception.MapleComputationError"));//$NON-NLS-1$
        } else if (currentResult.equals("_WMI_GRADER_STRIPPED_")) { // output removed by //$NON-NLS-1$
            // the security stripper:
            errorMessage = "security error"; //$NON-NLS-1$
            this.debug("Maple computation security error."); //$NON-NLS-1$
            throw new IOException(MessageUtils
                    .getMessage("MapleServer.Exception.MapleComputationSecurityError"));//$NON-NLS-1$
        }

        return errorMessage;
    }

    /**
     * This method runs the given plotting Maple command on the engine. No plotsetup(...) call should be
     * included in the <code>cmd</code> string.
     * 
     * @param cmd
     *            the plotting command to evaluate.
     * @param options
     *            the plot statement options
     * @return path to the plot image file
     * 
     * @exception IOException
     *                on readline error
     */
    protected String plot(String cmd, String pDriver, String options) throws IOException {
        String plotDriver = pDriver;

        String plotoptions = (options == null ? "" : options);//$NON-NLS-1$

        String command = cmd + PRINTF_COMMAND;

        File plot = null;

        String tmp = cmd + plotoptions;

        // Interning makes requests with equal command and options text lock the same object, so
        // only one of them at a time checks for, creates and writes the cache file. The file is
        // created empty as a placeholder until the engine writes into it.
        synchronized (tmp.intern()) {
            plot = new CachedImage(tmp, pDriver).getFile();
            if (plot.exists()) {
                return plot.getAbsolutePath();
            } else {
                plot.createNewFile();
            }

        // Forward slashes keep backslashes in a path from acting as escapes inside the Maple
        // string literal.
        String filename = plot.getAbsolutePath().replace('\\', '/');
        String plotSetup =
                "plotsetup(" + "\"" + plotDriver + "\"" + "," + "plotoutput=" + "\"" + filename
                        + "\"" + ", " + "plotoptions=" + "\"" + plotoptions + "\"); ";

        command = plotSetup + command;

        this.debug("To Maple   --> " + command); //$NON-NLS-1$

        _out.println(command);
        _out.flush();

        try {
            // Only one reply line is read, and it is not checked for errors. A failed read
            // restarts the engine but does not throw, so the file size decides the outcome.
            _in.readLine();
        } catch (Exception e) {
            this.handleExecutionFailure(e.getMessage());
        }

        // An empty file means nothing was written. Deleting it keeps later calls from returning
        // the empty placeholder as a cached image.
        if (plot.length() == 0) {
            plot.delete();

            return null;
        }

        return plot.getAbsolutePath();
        }
    }

    /**
     * isRun is false until getInstance has stored the pool instance, so servers started from the
     * PoolMonitor constructor log nothing through these helpers.
     */
    private void error(String s) {
        if (PoolMonitor.isRun() && logger != null && logger.isErrorEnabled()) {
            logger.error(s);
        }
    }

    private void warn(String s) {
        if (PoolMonitor.isRun() && logger != null && logger.isWarnEnabled()) {
            logger.warn(s);
        }
    }

    private void info(String s) {
        if (PoolMonitor.isRun() && logger != null && logger.isInfoEnabled()) {
            logger.info(s);
        }
    }

    private void debug(String s) {
        if (PoolMonitor.isRun() && logger != null && logger.isDebugEnabled()) {
            logger.debug(s);
        }
    }
    
    /**
     * readLine polls ready() instead of blocking. With a retry delay of 100 and a limit of 30 s,
     * it sleeps up to 301 times before timing out. Once data is ready, the underlying readLine may
     * still wait for the end of the line.
     */
    private class MapleBuffer extends BufferedReader {
        BufferedInputStream in;

        protected MapleBuffer(BufferedInputStream in) {
            super(new InputStreamReader(in));
            this.in = in;
        }

        protected MapleBuffer(BufferedInputStream in, int sz) {
            super(new InputStreamReader(in), sz);
            this.in = in;
        }

        public String readLine() throws IOException {
            long delay = VelreNorSystemConfiguration.getMAPLE_RETRY_DELAY();
            long maxDelay = VelreNorSystemConfiguration.getMAPLE_TIME_LIMIT() * 1000;
            long elapsed = 0;

            // Checked once per call, so an engine that exits mid-poll is reported only as a
            // timeout.
            checkMapleHealth();

            do {
                if (ready()) {
                    return super.readLine();
                }

                try {
                    // An interrupted sleep is reported as an IOException, so callers see one
                    // failure type.
                    Thread.sleep(delay);
                } catch (Exception ee) {
                    throw new IOException(MessageUtils.getMessage("MapleServer.Exception.UnexpectedThreadInterrupted"));//$NON-NLS-1$
                }

                elapsed += delay;
            } while (elapsed <= maxDelay);

            throw new IOException(MessageUtils
                    .getMessage("MapleServer.Exception.TimeoutWhileReadingInput"));//$NON-NLS-1$
        }

        /**
         * A process that has exited has its pending error output attached to the exception along
         * with the exit value.
         */
        private void checkMapleHealth() throws IOException {
            int exitValue = MAPLE_STILL_RUNNING;
            boolean crashed = false;

            if ((exitValue = mapleExitValue()) != MAPLE_STILL_RUNNING) {
                crashed = true;
            }

            if (crashed) {
                warn("Maple Crashed!"); //$NON-NLS-1$
                String s = "";//$NON-NLS-1$

                try {
                    s = readErrorStream();
                } catch (IOException e) {
                    error("Exception while trying to process Maple error message: " //$NON-NLS-1$
                            + e.getMessage());
                    e.printStackTrace();
                }
                throw new IOException(MessageUtils.getMessage("MapleServer.Exception.MapleCrashed")//$NON-NLS-1$
                        + exitValue + "\nError message: " + s); //$NON-NLS-1$

            }
        }
    }
}
