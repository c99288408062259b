/*
 * Stand-in for the ia_math interval-arithmetic library (see IAException): thrown when a result
 * is certainly undefined over the whole argument interval, e.g. log of negative numbers.
 */
package ia_math;

public class IACertainNaNException extends IAException {
    private static final long serialVersionUID = 1L;

    public IACertainNaNException(String msg) {
        super(msg);
    }
}
