package server.cgi;

/**
 * A request value that cannot be decoded (a bad escape sequence).
 */
public class CgiFormatException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public CgiFormatException(String message) {
        super(message);
    }
}
