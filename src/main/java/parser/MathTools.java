package parser;

/** Integer helpers for simplifying formula trees. */
public class MathTools {
    /** Greatest common divisor, always non-negative. */
    public static int gcd(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
