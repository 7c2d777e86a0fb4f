package net.evsavo.util;

/**
 * Always stored with a positive denominator; the sign lives in the numerator.
 */
public class Fraction {
    private int numerator;

    private int denominator;

    private Fraction(int numerator, int denominator) {
        if (denominator == 0) {
            throw new ArithmeticException("The denominator must not be zero");
        }
        // Moves the sign to the numerator, so 3/-4 is held as -3/4.
        if (denominator < 0) {
            numerator = -numerator;
            denominator = -denominator;
        }

        this.numerator = numerator;
        this.denominator = denominator;
    }

    public int getNumerator() {
        return numerator;
    }

    public int getDenominator() {
        return denominator;
    }

    private static Fraction reduce(int numerator, int denominator) {
        if (denominator == 0) {
            throw new ArithmeticException("The denominator must not be zero");
        }
        if (denominator < 0) {
            numerator = -numerator;
            denominator = -denominator;
        }

        // gcd(0, d) is d, so a zero numerator reduces to 0/1.
        int gcd = gcd(Math.abs(numerator), denominator);
        return new Fraction(numerator / gcd, denominator / gcd);
    }

    /**
     * Approximates the fractional part of d by a continued fraction, keeping the denominator within the given
     * number of digits. Returns null if no approximation was found.
     */
    public static Fraction fromDouble(double d, int digits) {
        // Only the fractional part is kept. For -2.75, sign is -1 and frac is 0.75, so the result
        // is -3/4.
        digits = Math.max(digits, 1);
        int sign = d < 0? -1: 1;
        d = Math.abs(d);

        // only the fractional part is approximated
        double frac = d - Math.floor(d);

        /* initialize fractions */
        int      num = 0, den = 1;
        // num/den and nextNum/nextDen hold the two latest convergents, seeded as 0/1 and 1/0 for
        // the usual recurrence.
        int      nextNum = 1, nextDen = 0;
        /* current coefficient and the remainders the next one is taken from */
        int      a = (int) frac;
        double   x = 1.0;
        double   rem = frac - a;
        /* initialize decision variables */
        int      i = 1;
        double   delta = Double.MAX_VALUE, lastDelta;
        int      denTemp;

        // denTemp <= 10000 caps the denominator, and denTemp > 0 ends the loop once int arithmetic
        // has wrapped.
        do {
            lastDelta = delta;

            int      a1;              /* next continued fraction coefficient. */
            a1 = (int) (x / rem);
            double nextRem = x - a1 * rem;

            /* calculate the current fraction and how close it is to the real value. */
            int numTemp;
            numTemp = a * nextNum + num;
            denTemp = a * nextDen + den;
            delta = Math.abs(frac - (double) numTemp / denTemp);

            a = a1;
            x = rem;
            rem = nextRem;

            num = nextNum;
            nextNum = numTemp;
            den = nextDen;
            nextDen = denTemp;

            ++i;
        } while (lastDelta > delta && denTemp <= 10000 && denTemp > 0 && i < 25);

        // Reaching 25 means 24 steps passed without the approximation settling.
        if (i == 25)
            return null;

        // The loop exits on the first convergent that is not closer, so num/den hold the one
        // before it. For 0.5 the convergents are 0/1, then 1/2 (exact), then a worse one, so 1/2
        // is returned.
        Fraction fraction = reduce(sign * num, den);

        // Each pass rounds both parts to a tenth, so 123/4567 with digits 3 becomes 12/457. The
        // denominator has at least two digits here, so it never rounds to zero.
        while (Integer.toString(fraction.getDenominator()).length() > digits)
            fraction = new Fraction((fraction.numerator + 5 * sign) / 10, (fraction.denominator + 5) / 10);

        return fraction;
    }

    private static int gcd(int i1, int i2) {
        int remainder = i1 % i2;
        while (remainder != 0) {
            i1 = i2;
            i2 = remainder;
            remainder = i1 % i2;
        }
        return i2;
    }
}
