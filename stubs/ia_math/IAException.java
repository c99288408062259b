/*
 * Stand-in for the ia_math interval-arithmetic library (not served by any registry): a small
 * working replacement with only the members the parser and NumericQuestion call.
 */
package ia_math;

/** An interval operation has no result, e.g. the intersection of two disjoint intervals. */
public class IAException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IAException(String msg) {
        super(msg);
    }
}
