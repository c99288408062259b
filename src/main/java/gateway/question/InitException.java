package gateway.question;

/** A question could not be read or is incomplete. */
public class InitException extends Exception {
    private static final long serialVersionUID = 1L;

    public InitException(String msg) {
        super(msg);
    }

    public InitException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
