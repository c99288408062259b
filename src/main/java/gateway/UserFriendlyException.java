package gateway;

/**
 * An error whose message is written for the student or instructor who meets it.
 */
public class UserFriendlyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserFriendlyException(String message) {
        super(message);
    }
}
