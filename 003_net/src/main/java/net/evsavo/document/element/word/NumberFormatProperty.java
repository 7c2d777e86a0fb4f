/*
 * Stores a list or page number style as an int code, maps it to and from DOCX numbering names and
 * RTF numeric codes, and renders integers in that style. formatNumber dispatches on the code to
 * the static converters toAlphabetic, toRoman and toArabicAbjad, each of which returns plain
 * decimal for values below 1. The mappings are not symmetric: DOCX "bullet" is read as
 * FORMAT_DECIMAL, FORMAT_BULLET is only set from RTF code 23, and FORMAT_ARABIC_ABJAD has no RTF
 * code of its own.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.IntProperty;

/**
 * A number format property.
 * 
 */
public class NumberFormatProperty extends IntProperty 
{
    public static final int FORMAT_OTHER = 0;
    public static final int FORMAT_BULLET = 1;
    public static final int FORMAT_DECIMAL = 2;
    public static final int FORMAT_DECIMAL_ZERO = 3;         // leading zero, eg "01"
    public static final int FORMAT_LOWER_LETTER = 4;
    public static final int FORMAT_LOWER_ROMAN = 5;
    public static final int FORMAT_NONE = 6;
    public static final int FORMAT_UPPER_LETTER = 7;
    public static final int FORMAT_UPPER_ROMAN = 8;
    // Arabic abjad format
    public static final int FORMAT_ARABIC_ABJAD = 9;


    //
    // Constructor
    //
    public NumberFormatProperty() 
    {
        super();
        
        // The no-argument form starts at FORMAT_NONE, set through setValueNoDirty rather than
        // setValue.
        this.setValueNoDirty(FORMAT_NONE);
    }

    public NumberFormatProperty(int value) 
    {
        super(value);
    }

    public NumberFormatProperty(NumberFormatProperty prop) 
    {
        super(prop);
    }

    public static String toAlphabetic(int value)
    {
    	if(value <= 0)
    		return Integer.toString(value);
        // convert to a, b, c, ..., z, aa, bb, cc, ...
        StringBuffer buff = new StringBuffer();
        // Only one letter is ever used, repeated once per 26-step cycle, since ch1 comes from
        // (value - 1) mod 26 and the loop runs ceil(value / 26) times. So 1 gives "a", 26 gives
        // "z", 27 gives "aa" and 28 gives "bb".
        char ch1 = (char) ('a' + ((value - 1) % ('z' - 'a' + 1)));
        for ( ; value > 0 ; value -= ('z' - 'a' + 1))
            buff.insert(0, ch1);

        return buff.toString();
    }

    public static String toRoman(int value)
    {
        // only 1 to 4999 are converted
        if ((value <= 0) || (value >= 5000))
            return Integer.toString(value);
        final char[] CH1 = new char [] {'i', 'x', 'c', 'm'};
        final char[] CH5 = new char [] {'v', 'l', 'd'};

        char[] result = new char [20];
        int outPos = result.length - 1;
        // Digits are taken from least significant upward, and ii selects the ones, tens, hundreds
        // or thousands letter. Characters are written right to left from the end of result. For
        // 1994 the loop writes "iv", then "xc", then "cm", then "m", which reads as "mcmxciv".
        for (int zz = value, ii = 0; zz > 0; ii++, zz /= 10) 
        {
            short digit = (short)(zz % 10);
            // A 9 writes the next power's letter first, then falls through as a 1, so the current
            // unit letter lands to its left, as in "ix" or "xc".
            if (digit == 9)
            {
                result[outPos--] = CH1[ii + 1];
                digit = 1;
            }
            if (digit == 4) 
            {
                // There is no five-thousand letter, so a thousands digit of 4 is written as four
                // m's. The post-decrement leaves digit at -1, which skips the steps below.
                if (ii >= 3)
                {	// 4000-4999
                    while (digit-- > 0)
                        result[outPos--] = CH1[3];
                }
                else
                {
                    result[outPos--] = CH5[ii];
                    digit = 1;
                }
            }
            // For 5 to 8 the unit letters are written first and the five letter last, so 7 reads
            // as "vii" from left to right.
            boolean addFive = digit >= 5;
            digit = (short)(digit % 5);
            for(int x=0; x<digit; x++)
                result[outPos--] = CH1[ii];
            if (addFive)
                result[outPos--] = CH5[ii];
        }
        // The 20-char buffer fits the longest form in range, 4888, which takes 16 characters.
        // outPos + 1 is the first character written.
        return new String(result).substring(outPos+1);
    }


     /**
     * The standard letters used for abjad numbering
     */
    private static char[] abjadLetters = { '\u0623', '\u0628', '\u062c', '\u062f', '\u0647', '\u0648', '\u0632', '\u062d',
    	'\u0637', '\u064a', '\u0643', '\u0644', '\u0645', '\u0646', '\u0633', '\u0639', '\u0641', '\u0635',
    	'\u0642', '\u0631', '\u0634', '\u062a', '\u062b', '\u062e', '\u0630', '\u0636', '\u063a', '\u0638' };

    //used to convert integers to page number strings in Arabic abjad
    public static String toArabicAbjad(int nPageNo)
    {
        if (nPageNo <= 0)
            return Integer.toString(nPageNo);

         // As in toAlphabetic, a single letter is repeated. The loop reduces the index mod the
         // 28-entry table and counts the full passes, so page 1 gives the first letter, page 28
         // the last, and page 30 the second letter twice.
         int nLettersLength = abjadLetters.length;

        int nAbjadRepetition = 1;
        int nAbjadKeyLetterIndex = nPageNo - 1;
        while(nAbjadKeyLetterIndex >= nLettersLength )
        {
            nAbjadKeyLetterIndex -= nLettersLength;
            nAbjadRepetition++;
        }

        StringBuilder lpsz = new StringBuilder();
        while(nAbjadRepetition-- >  0)
            lpsz.append(abjadLetters[nAbjadKeyLetterIndex]);

        return lpsz.toString();
    }


    /**
     * Format this integer according to the current formatting rules.
     *
     * @param format Number format (FORMAT_DECIMAL, etc).
     * @param value	Number to format.
     * @return The formatted version of the value, as per the format passed in.
     */
    public static String formatNumber(int format, int value)
    {
        // Codes without a converter reach the default branch, are traced, and come out as plain
        // decimal, the same as FORMAT_DECIMAL. These are FORMAT_BULLET, FORMAT_NONE, FORMAT_OTHER
        // and any unknown int.
        switch(format)
        {
            case FORMAT_LOWER_LETTER:
                return toAlphabetic(value);
            case FORMAT_UPPER_LETTER:
                // Uppercasing is applied after conversion, so non-positive values still come back
                // as digits.
                return toAlphabetic(value).toUpperCase();
            case FORMAT_LOWER_ROMAN:
                return toRoman(value);
            case FORMAT_UPPER_ROMAN:
                return toRoman(value).toUpperCase();
            case FORMAT_DECIMAL_ZERO:
                // Single digits are padded to two places: 5 -> "05", 12 -> "12", -3 -> "-3".
                if ((value >= 0) && (value < 10))
                    return "0" + Integer.toString(value);
                return Integer.toString(value);
            case FORMAT_ARABIC_ABJAD:
                return toArabicAbjad(value);
            case FORMAT_DECIMAL:
            default:
            {
                net.evsavo.env.DebugTrace.traceIf(format != NumberFormatProperty.FORMAT_DECIMAL);
                break;
            }
        }

        return Integer.toString(value);
    }
    
    /**
     * Names must match exactly. Anything else is traced and stored as FORMAT_OTHER, which
     * getDocxNumType later writes as "decimal". A null value throws NullPointerException.
     */
    public void setDocxNumType(String value) 
    {
        if (value.equals("decimal") == true)
            this.setValue(FORMAT_DECIMAL);
        else if (value.equals("decimalZero") == true)
            this.setValue(FORMAT_DECIMAL_ZERO);
        else if (value.equals("bullet") == true)
            this.setValue(FORMAT_DECIMAL);  // bullet is shown as a number
        else if (value.equals("lowerLetter") == true)
            this.setValue(FORMAT_LOWER_LETTER);
        else if (value.equals("lowerRoman") == true)
            this.setValue(FORMAT_LOWER_ROMAN);
        else if (value.equals("none") == true)
            this.setValue(FORMAT_NONE);
        else if (value.equals("upperLetter") == true)
            this.setValue(FORMAT_UPPER_LETTER);
        else if (value.equals("upperRoman") == true)
            this.setValue(FORMAT_UPPER_ROMAN);
        else if (value.equals("arabicAbjad") == true)
            this.setValue(FORMAT_ARABIC_ABJAD);
        else
        {
            net.evsavo.env.DebugTrace.trace();
            this.setValue(FORMAT_OTHER); // should never happen
        }
    }

    public String getDocxNumType() 
    {
        switch (this.getValue()) 
        {
            case FORMAT_DECIMAL:
                return "decimal";
            case FORMAT_DECIMAL_ZERO:
                return "decimalZero";
            case FORMAT_BULLET:
                return "bullet";
            case FORMAT_LOWER_LETTER:
                return "lowerLetter";
            case FORMAT_LOWER_ROMAN:
                return "lowerRoman";
            case FORMAT_NONE:
                return "none";
            case FORMAT_UPPER_LETTER:
                return "upperLetter";
            case FORMAT_UPPER_ROMAN:
                return "upperRoman";
            case FORMAT_ARABIC_ABJAD:
                return "arabicAbjad";
            case FORMAT_OTHER:
            default:
                return "decimal"; // should never happen
        }
    }

    public void setRtfNumType(int value) 
    {
        switch (value) 
        {
            case 0:  //arabic numbers
            	this.setValue(FORMAT_DECIMAL);
            	break;
            case 1:  //uppercase roman numbers
            	this.setValue(FORMAT_UPPER_ROMAN);
            	break;
            case 2:  //lowercase roman numbers
            	this.setValue(FORMAT_LOWER_ROMAN);
            	break;
            case 3:  //uppercase letters
            	this.setValue(FORMAT_UPPER_LETTER);
            	break;
            case 4: // Lowercase letters
            	this.setValue(FORMAT_LOWER_LETTER);
            	break;
            case 23: // bullet
                this.setValue(FORMAT_BULLET);
                break;
            case 255:  //NONE
                this.setValue(FORMAT_NONE);
                break;


            default:
                // RTF codes 5, 6, 7 and 22 are stored as FORMAT_OTHER without a trace. Every other
                // unmapped code is traced first.
                net.evsavo.env.DebugTrace.traceIf(((value != 5) && (value != 6) && (value != 7) && (value != 22)));
                this.setValue(FORMAT_OTHER);
                break;
        }
    }

    public int getRtfNumType() 
    {
        switch (this.getValue()) 
        {
            // Leading zeros are dropped on RTF output: FORMAT_DECIMAL_ZERO and FORMAT_DECIMAL both
            // give 0, which reads back as FORMAT_DECIMAL.
            case FORMAT_DECIMAL:
            case FORMAT_DECIMAL_ZERO:
                return 0;
            case FORMAT_BULLET:
                return 23;
            case FORMAT_LOWER_LETTER:
                return 4;
            case FORMAT_LOWER_ROMAN:
                return 2;
            case FORMAT_NONE:
                return 255;
            case FORMAT_UPPER_LETTER:
                return 3;
            case FORMAT_UPPER_ROMAN:
                return 1;
            // FORMAT_ARABIC_ABJAD has no case here, so like FORMAT_OTHER it is written as 0.
            case FORMAT_OTHER:
            default:
                return 0; // should never happen
        }
    }
}
