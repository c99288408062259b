/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package gateway.question;

public class UnknownModeException extends RuntimeException {

    public UnknownModeException(String message) {
        super(message);
    }

}
