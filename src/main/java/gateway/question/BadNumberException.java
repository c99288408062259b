package gateway.question;

/**
 * A <CODE>BadNumberException</CODE> signals a number that could not be converted.
 */
class BadNumberException extends Exception {

    /**
     * Package-private. s becomes the detail message returned by getMessage.
     */
    BadNumberException ( String s ) {
		super ( s );
    }
}
