package net.evsavo.document.element.field;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.word.NumberFormatProperty;
import net.evsavo.env.DebugTrace;

/**
 * The field for displaying number of pages, or any other field that is a number.
 */
public abstract class ElementFieldNumber extends ElementField {
    /** The format of the page number. */
    protected int numFormat = 2;

    /** Use the format string. */
    public static final int USE_FORMAT = -1;

    /** The format of the page number, if numFormat is USE_FORMAT. */
    private String format;

    /** We only need one of these. */
    private static DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance();

    /**
     * Create a number field (ala numpages or page).
     * @param nested If the field this field is in.
     * @param instrStart The start of the instruction (the "field definition").
     * @param body Elements that make up this field.
     */
    protected ElementFieldNumber(boolean nested, String instrStart, ElementList body) {
        super(nested, null, instrStart, body);
        String[] options = parseOptions(instrText);
        // Only \* and \# are read; other tokens are ignored. MERGEFORMAT, or a \* argument naming
        // no known style, leaves numFormat unchanged.
        for (int i = 1; i < options.length; i++) {
            if (options[i].equals("\\*")) {
                // A switch with nothing after it ends parsing and keeps the values set so far.
                if (i == options.length - 1) {
                    // probably comments
                    DebugTrace.trace();
                    return;
                }
                i += 1;
                if (options[i].equals("MERGEFORMAT"))
                    // default
                    continue;
                if (options[i].equals("arabic") || options[i].equals("Arabic"))
                    numFormat = 2;
                else if (options[i].equals("roman"))
                    numFormat = 5;
                else if (options[i].equals("ROMAN") || options[i].equals("Roman"))
                    numFormat = 8;
                else if (options[i].equals("alphabetic"))
                    numFormat = 4;
                else if (options[i].equals("ALPHABETIC"))
                    numFormat = 7;
            }
            else if (options[i].equals("\\#")) {
                if (i == options.length - 1) {
                    // probably comments
                    DebugTrace.trace();
                    return;
                }
                i += 1;
                // Whichever of \* or \# comes last decides the format, because each replaces
                // numFormat.
                format = options[i];
                numFormat = USE_FORMAT;
            }
        }
    }

    /**
     * Duplicate a field.
     * @param toDup The item to duplicate.
     * @param offset Automatically turn Bookmarks into UnresolvedBookmarks with this offset.
     */
    protected ElementFieldNumber(ElementFieldNumber toDup, int offset) {
        super(toDup, offset);
        numFormat = toDup.numFormat;
        format = toDup.format;
    }

    /**
     * Format a number based on the preset format to use.
     * @param number The number to format.
     * @return  The string.
     */
    protected String formatNumber(int number) {
        // Named styles go through NumberFormatProperty using the code chosen by the \* switch.
        if (numFormat != USE_FORMAT)
            return NumberFormatProperty.formatNumber(numFormat, number);

        // use format string to build it
        synchronized (decimalFormat) {
            decimalFormat.applyPattern(format);
            return decimalFormat.format(number);
        }
    }

    /**
     * Dynamic fields need to forced to recalculate their results.
     * @return True if this is a dynamic field.
     */
    @Override
    public boolean isDynamic() {
        return true;
    }

    /**
     * Test if the passed in object is equal to us (does not have to be the same instance).
     * @param o Element to test against.
     * @return True if the passed in object is equal to us.
     */
    @Override
    public boolean equals(Object o) {
        // does not have to be the same instance
        if (!(o instanceof ElementFieldNumber))
            return false;
        if (!super.equals(o))
            return false;
        // Equality adds only numFormat to the base check. hashCode mixes in the same field,
        // keeping the two consistent.
        return ((ElementFieldNumber) o).numFormat == numFormat;
    }

    /**
     * Generate a hash code for this instance.
     * @return Hash code
     */
    @Override
    public int hashCode() {
        return super.hashCode() ^ numFormat;
    }

    /**
     * Return a pretty printout of this element.
     * @return The string.
     */
    @Override
    public String toString() {
        return super.toString() + ", numFmt:" + numFormat;
    }
}
