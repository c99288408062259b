package server.cgi;

/**
 * Thrown to end a module's request once its page has been written or forwarded
 * (Frame.manage, die). The handler that runs the modules catches it. It is an
 * Error, like ThreadDeath, so that the modules' catch (Exception) blocks let it pass.
 */
public class ExitCgiSignal extends Error {

    private static final long serialVersionUID = 1L;

    public ExitCgiSignal() {
        super("exit cgi");
    }
}
