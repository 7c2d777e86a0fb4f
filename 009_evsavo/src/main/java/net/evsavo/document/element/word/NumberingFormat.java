package net.evsavo.document.element.word;

import java.io.Serializable;

import net.evsavo.document.model.IndexHolder;
import net.evsavo.env.Diagnostics;

/**
 * An enumeration of the numbering formats supported by list items.
 */
public final class NumberingFormat implements Serializable {
    /*
     * The numbering format.
     */
    private final int format;


    /**
     * Format used when a name or code is not recognised. It has no XML name of its own and is
     * written as "decimal".
     */
    public static final int UNSPECIFIED = 0;

    /**
     * Simple bullet.
     */
    public static final int BULLET = 1;

    /**
     * Number with arabic numerals.
     */
    public static final int DECIMAL = 2;

    /**
     * Decimal number, leading zero for single digit.
     */
    public static final int DECIMAL_ZERO = 3;

    /**
     * lowercase alphabetic list item number.
     */
    public static final int LOWER_LETTER = 4;

    /**
     * Lower case roman numberals. i, ii, iii, iv, v, vi, etc.
     */
    public static final int LOWER_ROMAN = 5;

    /**
     * no bullet or number.
     */
    public static final int NONE = 6;

    /**
     * uppercase alphabetic list item number.
     */
    public static final int UPPER_LETTER = 7;

    /**
     * Upper case roman numberals. I, II, III, IV, V, VI, etc.
     */
    public static final int UPPER_ROMAN = 8;

    /**
     * Arabic alphabet numbers (not the Arabic Abjad numerals)
     */
    public static final int ARABIC_ABJAD = 9;

    public NumberingFormat(final int format) {
        this.format = format;
    }

    /**
     * Accepts exactly the names that toXmlName writes, so those names round-trip. An unknown name
     * is reported and becomes UNSPECIFIED.
     */
    public NumberingFormat(final String format) {
        if (format.equals("decimal"))
            this.format = DECIMAL;
        else if (format.equals("decimalZero"))
            this.format = DECIMAL_ZERO;
        else if (format.equals("bullet"))
            this.format = BULLET;
        else if (format.equals("lowerLetter"))
            this.format = LOWER_LETTER;
        else if (format.equals("lowerRoman"))
            this.format = LOWER_ROMAN;
        else if (format.equals("none"))
            this.format = NONE;
        else if (format.equals("upperLetter"))
            this.format = UPPER_LETTER;
        else if (format.equals("upperRoman"))
            this.format = UPPER_ROMAN;
        else if (format.equals("arabicAbjad"))
            this.format = ARABIC_ABJAD;
        else {
            Diagnostics.throwIfDebug();
            this.format = UNSPECIFIED;
        }

    }

    public NumberingFormat(final NumberingFormat format) {
        this.format = format.format;
    }

    public int getFormat() {
        return this.format;
    }

    /**
     * BULLET and UNSPECIFIED have no case and go through default. They are reported, then rendered
     * as plain digits, like DECIMAL and NONE.
     */
    public String format(final int number) {
        switch (this.format) {
            default:
                Diagnostics.throwIfDebug();
                // fall through...
            case DECIMAL:
            case NONE:
                return Integer.toString(number);
            case DECIMAL_ZERO:
                // Pads single digits to two places, so 7 gives "07" and 12 gives "12".
                if ((number >= 0) && (number < 10))
                    return "0" + Integer.toString(number);
                return Integer.toString(number);
            case LOWER_LETTER:
                return letterSequence(number);
            case LOWER_ROMAN:
                return romanNumeral(number);
            case UPPER_LETTER:
                return letterSequence(number).toUpperCase();
            case UPPER_ROMAN:
                return romanNumeral(number).toUpperCase();
            case ARABIC_ABJAD:
                return abjadLetters(number).toString();
        }
    }

    /**
     * Static form of format that takes the format directly. NONE and BULLET are not listed here, so
     * they fall through to plain digits.
     */
    public static String formatNumber(final int format, final int number) {
        switch (format) {
            default:
                Diagnostics.throwIfDebugWhen(format != DECIMAL);
            // fall through...
            case DECIMAL:
                return Integer.toString(number);
            case DECIMAL_ZERO:
                if ((number >= 0) && (number < 10))
                    return "0" + Integer.toString(number);
                return Integer.toString(number);
            case LOWER_LETTER:
                return letterSequence(number);
            case LOWER_ROMAN:
                return romanNumeral(number);
            case UPPER_LETTER:
                return letterSequence(number).toUpperCase();
            case UPPER_ROMAN:
                return romanNumeral(number).toUpperCase();
            case ARABIC_ABJAD:
                return abjadLetters(number);
        }
    }

    public String toXmlName() {
        switch (this.format) {
            case DECIMAL:
                return "decimal";
            case DECIMAL_ZERO:
                return "decimalZero";
            case BULLET:
                return "bullet";
            case LOWER_LETTER:
                return "lowerLetter";
            case LOWER_ROMAN:
                return "lowerRoman";
            case NONE:
                return "none";
            case UPPER_LETTER:
                return "upperLetter";
            case UPPER_ROMAN:
                return "upperRoman";
            case ARABIC_ABJAD:
                return "arabicAbjad";
            default:
                // default to "decimal" (this can be used when the number doesn't matter (nonuser)
                return "decimal";
        }
    }

    /**
     * Unlisted codes map to UNSPECIFIED. The check condition is false for 5, 6, 7 and 22, none of
     * which has a mapping here.
     */
    public static int fromWordCode(final int code) {
        switch (code) {
            case 0:
                return DECIMAL;
            case 1:
                return UPPER_ROMAN;
            case 2:
                return LOWER_ROMAN;
            case 3:
                return UPPER_LETTER;
            case 4:
                return LOWER_LETTER;
            case 23:
                return BULLET;
            case 255:
                return NONE;
            default:
                Diagnostics.throwIfDebugWhen((code != 5) && (code != 6) && (code != 7) && (code != 22));
                return UNSPECIFIED;
        }
    }

    /**
     * Inverse of fromWordCode for the mapped formats. DECIMAL_ZERO, ARABIC_ABJAD, UNSPECIFIED and
     * any other format give 0, so reading that code back yields DECIMAL.
     */
    public int getWordCode() {
        switch (this.format) {
            default:
                return 0;
            case DECIMAL:
                return 0;
            case DECIMAL_ZERO:
                return 0;
            case BULLET:
                return 23;
            case LOWER_LETTER:
                return 4;
            case LOWER_ROMAN:
                return 2;
            case NONE:
                return 255;
            case UPPER_LETTER:
                return 3;
            case UPPER_ROMAN:
                return 1;
        }
    }

    /**
     * Lowercase roman numeral for 1 to 4999; any other value comes back as decimal digits. Digits
     * are taken from the units up, so 1994 is read as 4, 9, 9, 1 and gives "mcmxciv".
     */
    public static String romanNumeral(int value) {
        if ((value <= 0) || (value >= 5000))
            return Integer.toString(value);

        // Each array is indexed by exp, the decimal place. lilbit holds the one-unit symbol and
        // bigbit the five-unit symbol; the thousands place has no five-unit symbol.
        final char[] lilbit = {'i', 'x', 'c', 'm'};
        final char[] bigbit = {'v', 'l', 'd'};
        // The longest output in range is 16 characters ("mmmmdccclxxxviii" for 4888), so 20 is
        // enough.
        final char[] result = new char[20];
        int place = 19;
        int exp = 0;
        int rem;

        while (value > 0) {
            rem = (short) (value % 10);
            value /= 10;

            // A 9 first writes the next place's unit, then leaves rem at 1 so the current unit
            // lands to its left: 9 gives "ix".
            if (rem == 9) {
                result[place--] = lilbit[exp + 1];
                rem = 1;
            }

            // Below the thousands, a 4 becomes unit plus five-symbol, as in "iv". In the thousands
            // place it becomes four m's, and rem ends negative so nothing more is written.
            if (rem == 4) {
                if (exp < 3) {
                    result[place--] = bigbit[exp];
                    rem = 1;
                } else {
                    while (rem-- > 0)
                        result[place--] = lilbit[3];
                }
            }

            // characters are written right to left, so the small units go first
            final boolean big = rem >= 5;
            rem %= 5;

            while (rem-- > 0)
                result[place--] = lilbit[exp];

            if (big)
                result[place--] = bigbit[exp];

            exp++;
        }

        return new String(result).substring(place + 1);
    }

    private static char[] ABJAD_LETTERS =
            {
                    0x0623, 0x0628, 0x062c, 0x062f, 0x0647, 0x0648, 0x0632, 0x062d, 0x0637, 0x064a, 0x0643, 0x0644, 0x0645, 0x0646, 0x0633, 0x0639,
                    0x0641, 0x0635, 0x0642, 0x0631, 0x0634, 0x062a, 0x062b, 0x062e, 0x0630, 0x0636, 0x063a, 0x0638
            };

    /**
     * Takes a 1-based number. n uses table entry (n - 1) mod 28, repeated once per full pass of
     * the table: 1 gives the first entry and 29 gives it twice.
     */
    public static String abjadLetters(int i) {
        --i;
        int count = 1;
        while (i >= ABJAD_LETTERS.length) {
            i -= ABJAD_LETTERS.length;
            ++count;
        }

        final StringBuilder result = new StringBuilder();
        while (count-- > 0)
            result.append(ABJAD_LETTERS[i]);
        return result.toString();
    }

    /**
     * Repeats a single letter instead of counting in base 26: 1 is "a", 26 is "z", 27 is "aa", 28
     * is "bb". Zero and negative values come back as digits.
     */
    public static String letterSequence(int i) {
        if (i <= 0)
            return Integer.toString(i);

        final StringBuffer result = new StringBuffer();
        final char base = (char) ('a' + ((i - 1) % 26));
        while (i > 0) {
            result.insert(0, base);
            i -= 26;
        }
        return result.toString();

    }

    /**
     * Equality and hashCode depend only on the format, so two instances with the same format act as
     * the same map key.
     */
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        final NumberingFormat that = (NumberingFormat) o;
        if (this.format != that.format) return false;

        return true;
    }

    public int hashCode() {
        return this.format;
    }

    /**
     * Can be shared because format is final and the class has no setters.
     */
    public static final NumberingFormat NONE_FORMAT = new NumberingFormat(NONE);

    /**
     * A missing index means NONE. The String constructor falls back to UNSPECIFIED instead.
     */
    public NumberingFormat(IndexHolder input) {
        if (input.index != null)
            format = input.index;
        else
            format = NONE;
    }
}
