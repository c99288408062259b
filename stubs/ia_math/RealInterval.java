/*
 * Stand-in for the ia_math interval-arithmetic library (see IAException): a closed interval
 * [lo, hi] of reals.
 */
package ia_math;

import java.io.Serializable;

public class RealInterval implements Serializable {
    private static final long serialVersionUID = 1L;

    double lo;
    double hi;

    /** The whole real line. */
    public RealInterval() {
        this(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    public RealInterval(double x) {
        this(x, x);
    }

    public RealInterval(double lo, double hi) {
        if (Double.isNaN(lo) || Double.isNaN(hi) || lo > hi) {
            throw new IAException("empty interval [" + lo + "," + hi + "]");
        }
        this.lo = lo;
        this.hi = hi;
    }

    public double lo() {
        return lo;
    }

    public double hi() {
        return hi;
    }

    /** Narrows this interval to its intersection with x; throws IAException when they are disjoint. */
    public void intersect(RealInterval x) {
        RealInterval r = IAMath.intersect(this, x);
        lo = r.lo;
        hi = r.hi;
    }

    public String toString() {
        return "[" + lo + ", " + hi + "]";
    }
}
