package net.evsavo.util;

import net.evsavo.env.TraceException;

public class NumberUtils
{
    /**
     * The result takes the widest type present: Double, Float, Long, Integer, Short, then Byte.
     * Integer, Short and Byte sums outside their range come back one size wider. Null fails with
     * NullPointerException.
     */
    public static Number add(Number num1, Number num2)
    {
        if (num1 instanceof Double || num2 instanceof Double)
            return new Double(num1.doubleValue() + num2.doubleValue());

        TraceException.traceIf(num1 instanceof Float || num2 instanceof Float);
        if (num1 instanceof Float || num2 instanceof Float)
            return new Float(num1.floatValue() + num2.floatValue());

        // Long sums wrap on overflow without any check.
        if (num1 instanceof Long || num2 instanceof Long)
            return new Long(num1.longValue() + num2.longValue());

        TraceException.traceIf(num1 instanceof Integer || num2 instanceof Integer);
        if (num1 instanceof Integer || num2 instanceof Integer)
        {
            long ii = num1.longValue() + num2.longValue();
            // Bounds are strict, so a sum equal to Integer.MAX_VALUE or MIN_VALUE also comes back
            // as a Long; Short and Byte behave the same.
            if (Integer.MIN_VALUE < ii && ii < Integer.MAX_VALUE)
                return new Integer((int) ii);
            TraceException.trace();
            return new Long(ii);
        }

        if (num1 instanceof Short || num2 instanceof Short)
        {
            int ii = num1.intValue() + num2.intValue();
            if (Short.MIN_VALUE < ii && ii < Short.MAX_VALUE)
                return new Short((short) ii);
            TraceException.trace();
            return new Integer(ii);
        }

        TraceException.traceIf(!(num1 instanceof Byte) || !(num2 instanceof Byte));
        TraceException.traceIf(num1 instanceof Byte && num2 instanceof Byte);
        // Two bytes sum to between -256 and 254, which always fits a Short.
        int ii = num1.intValue() + num2.intValue();
        if (Byte.MIN_VALUE < ii && ii < Byte.MAX_VALUE)
            return new Byte((byte) ii);
        TraceException.trace();
        return new Short((short) ii);
    }

    /**
     * Converts a column number to a name (ie 1=a, 2=b, 26=z, 27=aa, 52=az, 53=ba, etc).
     *
     * @param colNo Column number.
     * @return Column name.
     */
    public static String toColumnName(int colNo)
    {
        if (colNo <= 0)
            return Integer.toString(colNo);
        StringBuffer sb = new StringBuffer();
        // Base 26 with no zero digit, hence the minus 1 in each step; e.g. 28 gives 'b', then 'a'
        // in front, so "ab".
        for (int ix = colNo; ix > 0; ix = (ix - 1) / 26)
            sb.insert(0, (char) ('a' + (ix - 1) % 26));
        return sb.toString();
    }

    /**
     * Converts the given integer to a roman number as a String<br>
     * (uses the lowercase roman chars)<br>
     * <p/>
     * Just give the number to convert<br>
     * Number will be converted to roman equivalent
     */
    public static String toRoman(final int numberToConvert)
    {
        // Only 1 to 4999 are converted; other values come back as decimal digits.
        if (numberToConvert <= 0 || numberToConvert >= 5000)
            return Integer.toString(numberToConvert);

        // to make life easy use arrays
        final char[] ones = {'i', 'x', 'c', 'm'};
        final char[] fives = {'v', 'l', 'd'};

        int numberSoFar = numberToConvert;

        // The longest result, 4888 = "mmmmdccclxxxviii", is 16 characters, so 20 suffices.
        final char[] rv = new char[20];
        int rvpos = 19;  // we'll start from right
        int multiplier = 0;

        // Digits go lowest first, written right to left; multiplier picks the letters for that
        // power of ten, e.g. 1994 gives "iv", "xc", "cm", "m", read as "mcmxciv".
        while (numberSoFar > 0)
        {
            short digit = ( short ) (numberSoFar % 10);
            if (digit == 9)
            { // ix
                // For 9 the next larger unit goes in first, on the right, then digit 1 puts the
                // smaller unit before it.
                rv[rvpos--] = ones[multiplier + 1];
                digit = 1;
            }
            if (digit == 4)
            {  // iv
                // fives has no letter for thousands, so 4000 becomes "mmmm".
                if (multiplier >= 3)  // the 4000's are also 4 but IV would produce wrong roman
                {
                    while (digit-- > 0)
                        rv[rvpos--] = ones[3];
                }
                else
                {
                    rv[rvpos--] = fives[multiplier];
                    digit = 1;
                }
            }

            final boolean bigEnd = digit >= 5;
            digit = ( short ) (digit % 5);

            while (digit-- > 0)
                rv[rvpos--] = ones[multiplier];

            if (bigEnd)
                rv[rvpos--] = fives[multiplier];
            numberSoFar /= 10;
            multiplier++;
        }

        return new String(rv).substring(rvpos + 1);
    }
}
