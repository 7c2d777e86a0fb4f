package net.evsavo.util;

/**
 * Fraction is an immutable object representing a whole-number fraction consisting of a
 * numerator & a denominator.
 */

public class Fraction {
    /** The numerator (top of fraction) for this Fraction. */
    private int numerator;
    /** The denominator (bottom of fraction) for this Fraction. */
    private int denominator;

    ///
    /// Constructors / Factory Methods
    ///

    /**
     * Create a Fraction from the given components.
     *
     * @param numerator The numerator (top of fraction).
     * @param denominator The denominator (bottom of fraction).
     */
    private Fraction(int numerator, int denominator) {
        // Zero is rejected here as well as in reduce, because the rounding loop in fromDouble
        // calls this constructor directly.
        if (denominator == 0)
            throw new ArithmeticException("The denominator must not be zero");
        // The sign always moves to the numerator, so every instance has a positive denominator;
        // 3/-4 is stored as -3/4.
        if (denominator < 0) {
            numerator = -numerator;
            denominator = -denominator;
        }
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * Returns the numerator for this Fraction (the top of the fraction).
     *
     * @return The numerator for this Fraction.
     */
    public int getNumerator() {
        return numerator;
    }

    /**
     * Returns the denominator for this Fraction (the bottom of the fraction).
     *
     * @return The denominator for this Fraction.
     */
    public int getDenominator() {
        return denominator;
    }

    /**
     * Reduce the given numerator & denominator down to simplest form (i.e., numerator &
     * denominator are as small as possible but still retain the proper ratio between
     * them).
     *
     * @param numerator   The numerator.
     * @param denominator The denominator.
     * @return Fraction object in the simpliest form (numerator & denominator share no
     *         common factors).
     */
    private static Fraction reduce(int numerator, int denominator) {
        if (denominator == 0)
            throw new ArithmeticException("The denominator must not be zero");
        // Normalising before gcd keeps the divisor positive, so g is positive and the sign
        // survives the division.
        if (denominator < 0) {
            numerator = -numerator;
            denominator = -denominator;
        }
        // Reduce the fraction down to lowest terms
        int g = gcd(Math.abs(numerator), denominator);
        // gcd(0, d) is d, so a zero numerator reduces to 0/1; 6/-4 becomes -6/4 and then -3/2 with
        // g = 2.
        numerator = numerator / g;
        denominator = denominator / g;

        return new Fraction(numerator, denominator);
    }


    ///
    /// Conversion Methods
    ///

    /**
     * Converts the fractional part of a double precision floating point number to a
     * Fraction object approximating it. This method will return null if it takes too
     * long (25 iterations). If the denominator has more than maxDigits digits, the
     * result is rounded.
     *
     * @param d         The double to convert to a Fraction object.
     * @param maxDigits The maximum number of digits in the denominator.
     * @return Fraction object representing the given double or null if too many
     *         iterations were needed.
     */
    public static Fraction fromDouble(double d, int maxDigits) {
        int absDigits = 10000;
        int maxLoops = 25;
        // A maxDigits below 1 is treated as 1.
        int maxDigitsNum = Math.max(maxDigits, 1);

        // abs values used when figuring fraction then set to proper sign when done
        int sign = d < 0 ? -1 : 1;
        // The sign is taken before abs and only the fractional part is converted: -2.75 gives sign
        // -1 and fraction 0.75, so the result is -3/4.
        d = Math.abs(d);

        // handle trailing integer (leave fraction only)
        double fraction = d - Math.floor(d);

        // continued fraction convergents n0 / d0 -> fraction
        int n2 = 0, d2 = 1, n1 = 1, d1 = 0; // init values for n2, d2, n1 & d1
        // fraction lies in [0, 1), so the first term is always 0 and the first convergent is 0/1.
        int x1 = (int) fraction; // current term of the continued fraction
        double lastIterant = 1.0;
        double iterant = fraction - x1;
        double err = Double.MAX_VALUE, lastErr;
        int n0, d0; // n0 & d0 - current iteration value
        int i = 1;
        do {
            lastErr = err;
            // calc next term
            int nextTerm = (int) (lastIterant / iterant);
            double nextIterant = lastIterant - nextTerm * iterant;
            // calc current fraction
            n0 = x1 * n1 + n2;
            d0 = x1 * d1 + d2;

            // check accuracy of fraction
            err = Math.abs(fraction - (double) n0 / d0);

            x1 = nextTerm;
            lastIterant = iterant;
            iterant = nextIterant;
            n2 = n1;
            d2 = d1;
            n1 = n0;
            d1 = d0;
            i++;
        } while (lastErr > err && d0 <= absDigits && d0 > 0 && i < maxLoops);
        // Reaching the pass limit returns null.
        if (i == maxLoops) return null;

        // result is too many places so round
        Fraction f = reduce(n2 * sign, d2);
        // Each pass drops one denominator digit, rounding both parts half away from zero, so
        // 1234/5678 at 3 digits becomes 123/568. The result is not reduced again. The denominator
        // is at least 10 here, so it never becomes zero.
        while (Integer.toString(f.getDenominator()).length() > maxDigitsNum)
            f = new Fraction((f.numerator + (f.numerator < 0 ? -5 : 5)) / 10, (f.denominator + 5) / 10);

        return f;
    }

    ///
    /// Private Methods
    ///

    /**
     * Return the greatest common divisor of first &amp; second.
     *
     * @param m The first parameter for the gcd.
     * @param n The second parameter for the gcd.
     * @return int with the value of the greatest comment divisor.
     */
    private static int gcd(int m, int n) {
        // Euclid's algorithm, and n must be non-zero. For gcd(6, 4): 6 % 4 = 2, then 4 % 2 = 0, so
        // 2 is returned.
        int c = m % n;
        while (c != 0) {
            m = n;
            n = c;
            c = m % n;
        }
        return n;
    }
}
