package net.evsavo.format.htm.parse;

import java.util.Hashtable;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtils2;

/**
 * Provides size parsing for attributes and styles.  This includes font sizes as well as size values.
 * HTML font size indexes range from 1-7 and map to values from 12 (size 1) through 36 (size 7) in steps of 4.
 * Size values may also be given in points (pt), pixels (px) or as plain numbers.
 */
class SizeParser {

    public static final String INVALID_SIZE_MESSAGE = "An invalid size attribute was encountered.";

    /**
     * Values for the font size indexes.
     */
    private static final Hashtable FONT_SIZES = new Hashtable();

    static {
        // Index 1 to 7 maps to 12 through 36 in steps of 4. Keys are the trimmed index strings,
        // and the values are boxed Integers unboxed in parseFontSizeIndex.
        FONT_SIZES.put("1", 12);
        FONT_SIZES.put("2", 16);
        FONT_SIZES.put("3", 20);
        FONT_SIZES.put("4", 24);
        FONT_SIZES.put("5", 28);
        FONT_SIZES.put("6", 32);
        FONT_SIZES.put("7", 36);
    }

    /**
     * Returns true if the string reference can be converted to a font size.<p>
     * Is true if (1) reference is a number between 1 and 7 (2) No other characters are in the target, other than
     * whitespace</p>
     * <p>Returns false if the reference is null or if the number is something other than 1, 2, 3, 4, 5, 6, or 7.</p>
     *
     * @param reference  The string to be tested for a font size.
     * @return Booleanly, true if the reference is a font size index, false if it is not, such as 12, 16pt, 20px, 75%
     */
    public static boolean isFontSizeIndex(String reference) {
        // Only an exact trimmed key matches. " 3 " is an index, but "03", "3.0" and "8" are not.
        if ((reference == null) || (reference.trim().length() < 1))
            return false;
        return FONT_SIZES.containsKey(reference.trim());
    }

    /**
     * Given a font size index reference string, returns the matching size value.
     *
     * @param reference  An index 1-7 into table of sizes, as a string.
     * @return Size as indicated by a font index size
     * @exception HtmlParseException Thrown if the value cannot be parsed as a font index
     */
    public static int parseFontSizeIndex(String reference) throws HtmlParseException {
        if (!isFontSizeIndex(reference))
            throw new HtmlParseException(INVALID_SIZE_MESSAGE);
        // The check above ensures the key exists, so the cast and unboxing never meet null. For
        // example, "4" gives 24. These values are not doubled.
        return ((Integer) FONT_SIZES.get(reference.trim().toLowerCase())).intValue();
    }

    /**
     * Returns true if the string reference is in the form nnnpt, where the ns are numerics.
     *
     * @param reference  The string to be tested
     * @return Booleanly, true if the reference matches the point size pattern, false if not such as 36, 32px, blue
     */
    public static boolean isPointSize(String reference) {
        // Anything shorter than three characters cannot hold a digit plus "pt".
        if ((reference == null) || (reference.trim().length() < 3))
            return false;
        //	The last "pt" marks the unit
        String pointSize = reference.trim().toLowerCase();
        // lastIndexOf takes the final "pt", and the number is trimmed afterwards, so "12 pt" is
        // read as "12".
        int ptLocation = pointSize.lastIndexOf("pt");
        if (ptLocation == -1)
            return false;
        //	Preceding "pt" are numbers, and that's all
        String number = pointSize.substring(0, ptLocation).trim();
        if (!StringUtils2.isNumeric(number))
            return false;
        return true;
    }


    /**
     * Returns twice the point size given a string in the form nnnpt.
     *
     * @param reference  A string containing a point size such as 36pt
     * @return The indicated point size multiplied by 2
     * @exception HtmlParseException  Thrown if the reference cannot be parsed.  Message will give further detail.
     */
    public static double parsePointSize(String reference) throws HtmlParseException {
        if (!isPointSize(reference))
            throw new HtmlParseException(INVALID_SIZE_MESSAGE);
        String pointSize = reference.trim().toLowerCase();
        int ptLocation = pointSize.lastIndexOf("pt");
        String number = pointSize.substring(0, ptLocation).trim();
        // For example, "36pt" gives 72.0.
        return (new Double(number)).doubleValue() * 2;
    }

    /**
     * Parses a string reference that represents a size with no associated unit of measure.
     *
     * @param reference  A string containing a number, such as 32 or 64
     * @return The integral part of the number multiplied by 2
     * @exception HtmlParseException  Thrown if the reference cannot be parsed as a form of number
     */
    public static double parseNumberSize(String reference) throws HtmlParseException {
        if (!StringUtils2.isNumeric(reference))
            throw new HtmlParseException(INVALID_SIZE_MESSAGE);
        // Any fraction is dropped before doubling, so 12.7 yields 24.0, the same as 12.
        return (new Double(reference)).intValue() * 2.0;
    }


    /**
     * Returns true if the string reference is in the form nnnpx, where the ns are numerics.
     *
     * @param reference  The string to be tested
     * @return Booleanly, true if the reference matches the pixel size pattern, false if not such as 36, 32pt, blue
     */
    public static boolean isPixelSize(String reference) {
        if ((reference == null) || (reference.trim().length() < 3))
            return false;
        //	The last "px" marks the unit
        String pixelSize = reference.trim().toLowerCase();
        int pxLocation = pixelSize.lastIndexOf("px");
        if (pxLocation == -1)
            return false;
        //	Preceding "px" are numbers, and that's all
        String number = pixelSize.substring(0, pxLocation).trim();
        if (!StringUtils2.isNumeric(number))
            return false;
        return true;
    }

    /**
     * Converts a string in the form nnnpx to points at 0.75 points per pixel, and returns
     * twice that value.
     *
     * @param reference  A string containing a pixel size such as 48px
     * @return The point size derived from the pixels, multiplied by 2
     * @exception HtmlParseException  Thrown if the reference cannot be parsed.  Message will give further detail.
     */
    public static double parsePixelSize(String reference) throws HtmlParseException {
        if (!isPixelSize(reference))
            throw new HtmlParseException(INVALID_SIZE_MESSAGE);
        String pixelSize = reference.trim().toLowerCase();
        int pxLocation = pixelSize.lastIndexOf("px");
        String number = pixelSize.substring(0, pxLocation).trim();
        double pixelValue = (new Double(number)).doubleValue();
        // This uses 0.75 points per pixel and then doubles the result. For example, "48px" is 36
        // points, which returns 72.0.
        double asPoints = pixelValue * .75;
        return 2 * asPoints;
    }


    /**
     * Returns true if the reference is a string in the form of nnn%.
     *
     * @param reference  The string to be tested
     * @return true if the reference is a string in the form of nnn%, false if not
     */
    public static boolean isPercentSize(String reference) {
        if ((reference == null) || (reference.length() < 2))
            return false;
        //	If there is not a percentage character, it can't be in the proper form
        if (!StringUtils2.containsSubstring(reference, "%"))
            return false;
        //	Content before the percentage character must be a numeric
        reference = reference.trim();
        // Only text before the first '%' must be numeric; nothing after it is checked, so "50%x"
        // passes.
        String beforeValue = reference.substring(0, reference.indexOf("%"));
        if (!StringUtils2.isNumeric(beforeValue.trim()))
            return false;
        return true;
    }


    /**
     * Returns the number before the percentage character as a double.
     *
     * @param reference  The string reference to be parsed
     * @return The string in the form of nnn%  as a double
     * @exception HtmlParseException  Thrown if the reference is an invalid percentage size
     */
    public static double parsePercentSize(String reference) throws HtmlParseException {
        if (!isPercentSize(reference))
            throw new HtmlParseException(INVALID_SIZE_MESSAGE);
        // The result is returned as written, not doubled like the other forms. For example, " 75%"
        // gives 75.0.
        String percentString = reference.substring(0, reference.indexOf("%")).trim();
        try {
            return (new Double(percentString)).doubleValue();
        } catch (NumberFormatException nfe) {
            // The NumberFormatException is converted because callers only handle
            // HtmlParseException.
            Diagnostics.throwIfDebug();
            throw new HtmlParseException(INVALID_SIZE_MESSAGE);
        }
    }

    /**
     * Parses a size value given as a font size index, in points, in pixels or as a plain number.
     *
     * @param reference  A string reference to a size value attribute
     * @return Size value
     * @exception HtmlParseException Thrown if the reference can't be parsed as a size value
     */
    public static double parseSize(String reference) throws HtmlParseException {
        // Order matters here. A bare 1 to 7 is a font index, so "5" gives 28 rather than 10.0 as a
        // plain number, while "8" falls through and gives 16.0.
        if (isFontSizeIndex(reference))
            return parseFontSizeIndex(reference);
        if (isPointSize(reference))
            return parsePointSize(reference);
        if (isPixelSize(reference))
            return parsePixelSize(reference);
        if (StringUtils2.isNumeric(reference))
            return parseNumberSize(reference);
        throw new HtmlParseException(INVALID_SIZE_MESSAGE);
    }

}
