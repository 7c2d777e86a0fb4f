/*
 * Turns integers into lowercase labels: toLetters gives a bijective base-26 sequence (1=a, 26=z,
 * 27=aa) and toRoman gives roman numerals for 1 to 4999. Both return the plain decimal string for
 * values they cannot express.
 */
package net.evsavo.util;

public class NumberLabels
{
    /**
     * Convert number to string using a-z and aa, ab, ac, ad, ..., bz and so on
     *
     * @param iteration
     *            1=a, 2=b (1-relative)
     */
    public static String toLetters(int iteration)
    {
        // Zero and negatives have no letter form, so they come back as decimal.
        if( iteration <= 0 )
            return Integer.toString(iteration);

        StringBuffer result = new StringBuffer();

        while( iteration > 0 )
        {
            // Subtracting 1 first makes 26 map to 'z' instead of carrying; for 28, 27%26=1 gives
            // 'b' and 27/26=1 then gives 'a', so the result is ab.
            int remainder = (iteration - 1) % 26;
            iteration = (iteration - 1) / 26;
            result.insert(0, (char)('a' + remainder));
        }

        return result.toString();
    }

    /**
     * Convert a positive integer to roman format. If the number is invalid (negative, zero, or 5000 or greater), it
     * is returned as a string in normal format.
     */
    public static String toRoman(int num)
    {
        // The 5000 limit keeps the thousands digit at 4 or below, so roman_1_10[count + 1] and
        // roman_5_50[count] are never read with count 3.
        if( (num <= 0) || (num >= 5000) )
            return Integer.toString(num);

        short nRightMost; // Current right most digit of nSrc, or value currently being translated.
        short position; // careful, this value is decremented on each write

        final char[] roman_1_10 = { 'i', 'x', 'c', 'm' };
        final char[] roman_5_50 = { 'v', 'l', 'd' };
        char[] rBuf = new char[20]; // The resultant roman numeral (at most 10 chars, for 4999). We build in reverse.
        position = (short)(rBuf.length - 1); // Last index; the buffer is filled backwards.

        int nWorkingNum = num;
        short count = 0; // The position 0-3 we are at in both roman_1_10 and roman_5_50.
        // Digits are taken lowest first and their symbols are written right to left; 1994 gives
        // iv, xc, cm, then m, ending as mcmxciv.
        while( nWorkingNum > 0 )
        {
            nRightMost = (short)(nWorkingNum % 10);
            nWorkingNum = nWorkingNum / 10;

            // Case 1/10 style like IX = 9.
            if( nRightMost == 9 )
            {
                rBuf[position--] = roman_1_10[count + 1];
                nRightMost = 1;
            }

            // Case 1/5 style like IV = 4.
            if( nRightMost == 4 )
            {
                // There is no roman symbol for 5000, so 4000 is written as mmmm.
                if( count >= 3 )
                {
                    while( nRightMost-- > 0 )
                        rBuf[position--] = roman_1_10[3];
                    continue;
                }

                rBuf[position--] = roman_5_50[count];
                nRightMost = 1;
            }

            // Case 5/10 style like V = 5.
            boolean bHalf = false; // TRUE if we're in a 5/10 case.
            // For 5 to 8 the extra units are written first, so the five symbol lands before them:
            // 7 gives vii.
            if( nRightMost >= 5 )
            {
                bHalf = true;
                nRightMost = (short)(nRightMost - 5);
            }

            // Now we have the original number - any 9 or 4's and the right-most should now be a value 0-4.
            while( nRightMost-- > 0 )
                rBuf[position--] = roman_1_10[count];
            if( bHalf )
                rBuf[position--] = roman_5_50[count];

            ++count;
        }
        return new String(rBuf).substring(position + 1);
    }
}
