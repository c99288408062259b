package gateway.question;

/** A response could not be graded. */
public class GradingException extends Exception {
    private static final long serialVersionUID = 1L;

    public GradingException(String msg) {
        super(msg);
    }

}
