/*
 * Signals MathML that could not be converted; the second constructor keeps the cause and its
 * message.
 */
package mml;

/** MathML could not be converted. */
public class MMLParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MMLParsingException(String msg) {
        super(msg);
    }

    public MMLParsingException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
