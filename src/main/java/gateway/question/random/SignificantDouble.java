/*
 * Rounds a double to a given count of significant digits using BigDecimal. It keeps the rounded
 * double for arithmetic and a BigDecimal whose scale holds exactly that many digits, so that
 * toString can print trailing zeros.
 */
package gateway.question.random;

import java.math.BigDecimal;
import java.math.MathContext;

/** A number rounded to a given count of significant digits. */
public class SignificantDouble {
    private final int digits;
    private final BigDecimal value;

    public SignificantDouble(int digits, double x) {
        this.digits = digits;
        // NaN, infinities and a non-positive digit count cannot be rounded, so x is kept as given
        // and value stays null; toString then falls back to Double.toString.
        if (Double.isNaN(x) || Double.isInfinite(x) || digits <= 0) {
            this.value = null;
            this.x = x;
        } else {
            BigDecimal rounded = BigDecimal.valueOf(x).round(new MathContext(digits));
            // Pads the scale so that the precision equals digits: for 1.5 with 3 digits, the scale
            // is 1 and the precision 2, so setScale(2) gives 1.50.
            this.value = rounded.setScale(rounded.scale() + digits - rounded.precision());
            this.x = value.doubleValue();
        }
    }

    private final double x;

    /** The rounded value. */
    public double getX() {
        return x;
    }

    /** The rounded value written with its significant digits, trailing zeros included. */
    public String toString() {
        if (value == null) {
            return Double.toString(x);
        }
        if (value.signum() == 0) {
            // For zero with 3 digits this gives a scale of 2, written as "0.00".
            return digits > 1 ? new BigDecimal(BigDecimal.ZERO.unscaledValue(), digits - 1).toPlainString() : "0";
        }
        // This is the exponent of the leading digit: 1.50 has precision 3 and scale 2, giving 0,
        // and 0.00123 gives -3.
        int exp = value.precision() - value.scale() - 1;
        // Outside this range the value goes to BigDecimal.toString, which may use E notation;
        // inside it, plain digits are written.
        if (exp < -4 || exp >= Math.max(digits, 7)) {
            return value.toString();
        }
        return value.toPlainString();
    }

    public static double log10(double x) {
        return Math.log10(x);
    }
}
