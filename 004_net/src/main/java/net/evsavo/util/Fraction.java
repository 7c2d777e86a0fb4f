package net.evsavo.util;

/**
 * A fraction with a positive denominator.
 *
 */
public class Fraction {
    /**
     * Invariant: the denominator is always positive. Zero is rejected, and a negative denominator
     * negates both parts.
     */
    private int numerator;
    private int denominator;

    /**
     * Create a fraction.
     *
     * @param numerator   the numerator (top) of the fraction
     * @param denominator the denominator (bottom) of the fraction
     */
    private Fraction(int numerator, int denominator) {
        if (0 == denominator)
            throw new ArithmeticException("The denominator must not be zero");
        if (0 > denominator) {
            // normalize to positive denominator
            numerator = -numerator;
            denominator = -denominator;
        }
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public int getNumerator() {
        return this.numerator;
    }

    public int getDenominator() {
        return this.denominator;
    }

    /**
     * Create a fraction and reduce to the lowest terms.
     *
     * @param numerator   the numerator (top) of the fraction
     * @param denominator the denominator (bottom) of the fraction
     */
    private static Fraction create(int numerator, int denominator) {
        if (0 == denominator)
            throw new ArithmeticException("The denominator must not be zero");
        if (0 > denominator) {
            // normalize to positive denominator
            numerator = -numerator;
            denominator = -denominator;
        }

        // The numerator is passed as absolute so the divisor stays positive and the sign set above
        // survives. A zero numerator gives gcd = denominator, so 0/7 becomes 0/1.
        int gcd = Fraction.gcd(Math.abs(numerator), denominator);
        return new Fraction(numerator / gcd, denominator / gcd);
    }

    /**
     * Converts a double to a fraction.
     *
     * @param decimal      the value to parse to a fraction.
     * @param maxDenominat the maximum length allowed in digits of denominator.
     * @return the Fraction, or null if no resolution was reached
     */
    public static Fraction fromDouble(double decimal, int maxDenominat) {
        // if we miss getting the resolution in this many iterations we give up
        final int MAX_TRIES = 25;

        // A limit below one digit could never be met: the rounding loop would shrink the
        // denominator to 0 and the constructor would throw.
        maxDenominat = Math.max(maxDenominat, 1);
        int numSign = (0 > decimal) ? -1 : 1;

        // Only the fractional part and the sign reach the result: -2.75 gives -3/4.
        double val = Math.abs(decimal);
        // strip off any whole number (leave us with just the fraction part)
        double startFrac = val - Math.floor(val);
        // Euclid continued fraction algorithm
        double rem1 = 1;
        int a1 = 1;
        int a2 = 0;
        int b1 = 0;
        int b2 = 1;
        int iter = 1;
        int tmpA;
        int tmpB;
        double rem = startFrac;
        int scale = (int) rem;
        rem = rem - scale;
        double lastErr = Double.MAX_VALUE;
        double prevErr;
        double prevRem;

        // a2/b2 trail a1/b1 by one convergent. For 0.75 the convergents are 0/1, 1/1, 3/4, and the
        // extra pass leaves 3/4 in a2/b2. The check b1 > 0 ends the loop on int overflow.
        do {
            prevErr = lastErr;

            tmpA = a1;
            tmpB = b1;
            int quo = (int) (rem1 / rem);
            prevRem = rem;
            rem = rem1 - quo * rem;
            rem1 = prevRem;
            a1 = scale * a1 + a2;
            b1 = scale * b1 + b2;
            a2 = tmpA;
            b2 = tmpB;
            iter += 1;
            scale = quo;
            double guess = a1 / (double) b1;

            lastErr = Math.abs(startFrac - guess);
        } while (lastErr < prevErr && b1 <= 10000 && 0 < b1
                && MAX_TRIES > iter);
        if (MAX_TRIES == iter)
            return null;

        // NaN or infinite input ends the loop after one pass with b2 still 0, so create throws
        // ArithmeticException.
        Fraction frac = Fraction.create(a2 * numSign,
                b2);
        // Each pass drops one digit with rounding: 3333/10000 with a limit of 4 becomes 333/1000,
        // which is not reduced again.
        while (Integer.toString(frac.getDenominator()).length() > maxDenominat) {
            // keep whacking the digits until we fit any constraints
            frac = new Fraction((frac.numerator + (frac.numerator < 0 ? -5 : 5)) / 10,
                    (frac.denominator + 5) / 10);
        }

        return frac;
    }

    /**
     * Calculate the greatest common divisor between 2 numbers (ie the largest number that wholly divides into the two initial numbers).
     *
     * @param a the first number.
     * @param b the second number.
     * @return the greatest common divisor
     */
    private static int gcd(int a, int b) {
        // b must be non-zero. gcd(0, b) returns b.
        int r = a % b;
        while (r != 0) {
            a = b;
            b = r;
            r = a % b;
        }
        return (b);
    }
}
