package gateway;

/**
 * The questions of an assignment can't be drawn, e.g. a group refers to a question that is gone.
 */
public class BrokenAssignmentContentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BrokenAssignmentContentException(String message) {
        super(message);
    }

    public BrokenAssignmentContentException(Exception cause) {
        super(cause);
    }
}
