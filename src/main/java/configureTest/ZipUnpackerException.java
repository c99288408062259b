package configureTest;

import java.io.IOException;

/**
 * A zip file that cannot be read or unpacked.
 */
public class ZipUnpackerException extends IOException {

    private static final long serialVersionUID = 1L;

    public ZipUnpackerException(String message) {
        super(message);
    }

    public ZipUnpackerException(String message, Throwable cause) {
        super(message, cause);
    }
}
