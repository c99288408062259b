/*
 * Stand-in for the ia_math interval-arithmetic library (see IAException): interval operations,
 * each result widened outward by a few units in the last place so that it contains the exact
 * result despite floating-point rounding.
 */
package ia_math;

public class IAMath {
    public static final RealInterval PI = new RealInterval(Math.nextDown(Math.PI), Math.nextUp(Math.PI));
    public static final RealInterval E = new RealInterval(Math.nextDown(Math.E), Math.nextUp(Math.E));

    private static double down(double x, int ulps) {
        for (int i = 0; i < ulps && !Double.isInfinite(x); i++) x = Math.nextDown(x);
        return x;
    }

    private static double up(double x, int ulps) {
        for (int i = 0; i < ulps && !Double.isInfinite(x); i++) x = Math.nextUp(x);
        return x;
    }

    private static RealInterval out(double lo, double hi, int ulps) {
        if (Double.isNaN(lo) || Double.isNaN(hi)) return new RealInterval();
        return new RealInterval(down(lo, ulps), up(hi, ulps));
    }

    private static double prod(double a, double b) {
        return (a == 0 || b == 0) ? 0 : a * b; // 0*inf counts as 0 at an interval end
    }

    public static RealInterval add(RealInterval a, RealInterval b) {
        return out(a.lo + b.lo, a.hi + b.hi, 1);
    }

    public static RealInterval sub(RealInterval a, RealInterval b) {
        return out(a.lo - b.hi, a.hi - b.lo, 1);
    }

    public static RealInterval uminus(RealInterval a) {
        return new RealInterval(-a.hi, -a.lo);
    }

    public static RealInterval mul(RealInterval a, RealInterval b) {
        double p1 = prod(a.lo, b.lo), p2 = prod(a.lo, b.hi), p3 = prod(a.hi, b.lo), p4 = prod(a.hi, b.hi);
        return out(Math.min(Math.min(p1, p2), Math.min(p3, p4)), Math.max(Math.max(p1, p2), Math.max(p3, p4)), 1);
    }

    public static RealInterval div(RealInterval a, RealInterval b) {
        if (b.lo == 0 && b.hi == 0) throw new IACertainNaNException("division by zero");
        if (b.lo <= 0 && b.hi >= 0) return new RealInterval();
        return mul(a, out(1 / b.hi, 1 / b.lo, 1));
    }

    public static RealInterval abs(RealInterval a) {
        if (a.lo >= 0) return new RealInterval(a.lo, a.hi);
        if (a.hi <= 0) return uminus(a);
        return new RealInterval(0, Math.max(-a.lo, a.hi));
    }

    public static double width(RealInterval a) {
        return a.hi - a.lo;
    }

    public static RealInterval midpoint(RealInterval a) {
        double m = (Double.isInfinite(a.lo) || Double.isInfinite(a.hi)) ? (a.lo + a.hi) / 2 : a.lo + (a.hi - a.lo) / 2;
        return new RealInterval(Double.isNaN(m) ? 0 : m);
    }

    public static RealInterval intersect(RealInterval a, RealInterval b) {
        double lo = Math.max(a.lo, b.lo), hi = Math.min(a.hi, b.hi);
        if (lo > hi) throw new IAException("empty intersection of " + a + " and " + b);
        return new RealInterval(lo, hi);
    }

    public static RealInterval exp(RealInterval a) {
        return out(Math.max(0, Math.exp(a.lo)), Math.exp(a.hi), 2);
    }

    public static RealInterval log(RealInterval a) {
        if (a.hi <= 0) throw new IACertainNaNException("log of a non-positive number");
        return out(a.lo <= 0 ? Double.NEGATIVE_INFINITY : Math.log(a.lo), Math.log(a.hi), 2);
    }

    private static boolean containsPoint(RealInterval a, double offset, double period) {
        double k = Math.ceil((a.lo - offset) / period);
        return offset + k * period <= a.hi;
    }

    public static RealInterval sin(RealInterval a) {
        if (width(a) >= 2 * Math.PI || Double.isInfinite(a.lo) || Double.isInfinite(a.hi)) return new RealInterval(-1, 1);
        double x = Math.sin(a.lo), y = Math.sin(a.hi);
        double lo = Math.min(x, y), hi = Math.max(x, y);
        if (containsPoint(a, Math.PI / 2, 2 * Math.PI)) hi = 1;
        if (containsPoint(a, -Math.PI / 2, 2 * Math.PI)) lo = -1;
        return out(Math.max(-1, down(lo, 2)), Math.min(1, up(hi, 2)), 0);
    }

    public static RealInterval cos(RealInterval a) {
        if (width(a) >= 2 * Math.PI || Double.isInfinite(a.lo) || Double.isInfinite(a.hi)) return new RealInterval(-1, 1);
        double x = Math.cos(a.lo), y = Math.cos(a.hi);
        double lo = Math.min(x, y), hi = Math.max(x, y);
        if (containsPoint(a, 0, 2 * Math.PI)) hi = 1;
        if (containsPoint(a, Math.PI, 2 * Math.PI)) lo = -1;
        return out(Math.max(-1, down(lo, 2)), Math.min(1, up(hi, 2)), 0);
    }

    public static RealInterval tan(RealInterval a) {
        if (width(a) >= Math.PI || containsPoint(a, Math.PI / 2, Math.PI)) return new RealInterval();
        return out(Math.tan(a.lo), Math.tan(a.hi), 2);
    }

    public static RealInterval asin(RealInterval a) {
        if (a.lo > 1 || a.hi < -1) throw new IACertainNaNException("asin outside [-1,1]");
        return out(Math.asin(Math.max(-1, a.lo)), Math.asin(Math.min(1, a.hi)), 2);
    }

    public static RealInterval acos(RealInterval a) {
        if (a.lo > 1 || a.hi < -1) throw new IACertainNaNException("acos outside [-1,1]");
        return out(Math.acos(Math.min(1, a.hi)), Math.acos(Math.max(-1, a.lo)), 2);
    }

    public static RealInterval atan(RealInterval a) {
        return out(Math.atan(a.lo), Math.atan(a.hi), 2);
    }

    /** The non-negative n-th root (n even), defined where a is non-negative. */
    public static RealInterval evenRoot(RealInterval a, double n) {
        if (a.hi < 0) throw new IACertainNaNException("even root of a negative number");
        double lo = Math.max(0, a.lo);
        return out(Math.max(0, Math.pow(lo, 1 / n)), Math.pow(a.hi, 1 / n), 2);
    }

    private static RealInterval intPower(RealInterval a, long n) {
        if (n == 0) return new RealInterval(1);
        if (n < 0) return div(new RealInterval(1), intPower(a, -n));
        double x = Math.pow(a.lo, n), y = Math.pow(a.hi, n);
        if (n % 2 == 0 && a.lo < 0 && a.hi > 0) return out(0, Math.max(x, y), 2);
        return out(Math.min(x, y), Math.max(x, y), 2);
    }

    public static RealInterval power(RealInterval a, RealInterval b) {
        if (b.lo == b.hi && b.lo == Math.rint(b.lo) && Math.abs(b.lo) < 1e9) return intPower(a, (long) b.lo);
        if (a.hi < 0) throw new IACertainNaNException("non-integer power of a negative number");
        if (a.hi == 0) {
            if (b.hi <= 0) throw new IACertainNaNException("zero to a non-positive power");
            return new RealInterval(0);
        }
        RealInterval base = new RealInterval(Math.max(0, a.lo), a.hi);
        return exp(mul(b, log(base)));
    }
}
