package net.evsavo.format.htm.parse;

import java.util.Hashtable;

import net.evsavo.env.DebugTrace;
import net.evsavo.util.TextUtil;

//
// Size parser class
//
/**
 * Class used to parse a size specification.
 * The size specification can be one of the following forms:
 * <ul>
 * <li>Keyword Size - one of: 1,2,3,4,5,6,7
 * <li>Unitless Size - a plain number
 * <li>Point Size - a point size in Pt format
 * <li>Pixel Size - a pixel size in Px format
 * </ul>
 * All sizes are parsed and converted into their half-point size equivalents.
 */

class SizeParser {
    /** A lookup table used to perform the conversion to half-point size specifications from HTML keyword sizes. */
    private static final Hashtable keywordSizes = new Hashtable();

    /** Initialize the font size table used to perform the conversion to half-point size specifications from HTML keyword sizes. */
    static {
        // Keywords 1 to 7 map to 12 to 36 half-points, which is 6pt to 18pt in steps of 2pt. Only
        // these exact trimmed strings are keys, so "03" or "3.0" is not a keyword.
        keywordSizes.put("1", new Integer(12));
        keywordSizes.put("2", new Integer(16));
        keywordSizes.put("3", new Integer(20));
        keywordSizes.put("4", new Integer(24));
        keywordSizes.put("5", new Integer(28));
        keywordSizes.put("6", new Integer(32));
        keywordSizes.put("7", new Integer(36));
    };

    /**
     * Determines if a size specification is in Keyword format.
     * A size is in Keyword format if it is a string with value equal to one of: 1,2,3,4,5,6,7
     * @param str
     *      The string representation of a size specification to be evaluated.
     * @return
     *      true if the size specification is in Keyword format;
     *      false, otherwise.
     */
    public static boolean isKeywordSize(String str) {
        // Null and blank strings are never keywords.
        if ((str == null) || (str.trim().length() < 1))
            return false;

        return keywordSizes.containsKey(str.trim());
    }

    /**
     * Parses a keyword size specification in a string and converts it into an int representing a half-point size value.
     * @param str
     *      The string specifying the keyword size.
     * @return
     *      the parsed size specification in half-point size format.
     * @throws HtmlParseException
     *      if the string is in an invalid size specification format.
     */
    public static int parseKeywordSize(String str) throws HtmlParseException {
        if (!isKeywordSize(str))
            throw new HtmlParseException("An invalid size attribute was encountered.");

        // Lower-casing has no effect on the digit keys; the lookup matches the trimmed string
        // tested by isKeywordSize.
        return ((Integer) (keywordSizes.get(str.trim().toLowerCase()))).intValue();
    }

    /**
     * Determines if a size specification is in Point Size format.
     * A size is in Point Size format if it is a string with value that conforms to the following format:
     * [&lt;white_space&gt;]&lt;size&gt;&lt;white_space&gt;pt[&lt;white_space&gt;]
     * where <i>size</i> is an integer or floating point value.
     * @param str
     *      The string representation of a size specification to be evaluated.
     * @return
     *      true if the size specification is in Point Size format;
     *      false, otherwise.
     */
    public static boolean isPointSize(String str) {
        // Three characters is the shortest form, one digit plus "pt".
        if ((str == null) || (str.trim().length() < 3))
            return false;

        str = str.trim().toLowerCase();

        // The number is the text before the last "pt"; anything after it is not examined. "12pt"
        // yields "12".
        int index = str.lastIndexOf("pt");
        if (index == -1)
            return false;

        str = str.substring(0, index).trim();
        if (!TextUtil.isNumber(str))
            return false;

        return true;
    }

    /**
     * Parses a point size specification in a string and converts it into a double representing a half-point size value.
     * @param str
     *      The string specifying the point size.
     * @return
     *      the parsed size specification in half-point size format.
     * @throws HtmlParseException
     *      if the string is in an invalid size specification format.
     */
    public static double parsePointSize(String str) throws HtmlParseException {
        if (!isPointSize(str))
            throw new HtmlParseException("An invalid size attribute was encountered.");

        str = str.trim().toLowerCase();

        int index = str.lastIndexOf("pt");
        str = str.substring(0, index).trim();
        // Points are doubled into half-points: "12pt" gives 24.
        return new Double(str).doubleValue() * 2;
    }

    /**
     * Parses a unitless size specification.
     * This form of size specification consists only of an integer or floating point size value, without a unit indicator.
     * The integer part of the value is converted to a half-point size equivalent size.
     * @param str
     *      The string specifying the unitless size.
     * @return
     *      The size specification in half-point size format.
     * @throws HtmlParseException
     *      if the string is in an invalid size specification format.
     */
    public static double parseUnitlessSize(String str) throws HtmlParseException {
        if (!TextUtil.isNumber(str))
            throw new HtmlParseException("An invalid size attribute was encountered.");

        // The fraction is dropped before doubling, so "10.8" gives 20 half-points, not 21.6.
        return 2 * new Double(str).intValue();
    }

    /**
     * Determines if a size specification is in Pixel Size format.
     * A size is in Pixel Size format if it is a string with value that conforms to the following format:
     * [&lt;white_space&gt;]&lt;size&gt;&lt;white_space&gt;px[&lt;white_space&gt;]
     * where <i>size</i> is an integer or floating point value.
     * @param str
     *      The string representation of a size specification to be evaluated.
     * @return
     *      true if the size specification is in Pixel Size format;
     *      false, otherwise.
     */
    public static boolean isPixelSize(String str) {
        if ((str == null) || (str.trim().length() < 3))
            return false;

        str = str.trim().toLowerCase();

        // The number is the text before the last "px"; anything after it is not examined.
        int index = str.lastIndexOf("px");
        if (index == -1)
            return false;

        str = str.substring(0, index).trim();
        if (!TextUtil.isNumber(str))
            return false;

        return true;
    }

    /**
     * Parses a Pixel size specification in a string and converts it into a double representing a half-point size value.
     * @param str
     *      The string specifying the pixel size.
     * @return
     *      the parsed size specification in half-point size format.
     * @throws HtmlParseException
     *      if the string is in an invalid size specification format.
     */
    public static double parsePixelSize(String str) throws HtmlParseException {
        if (!isPixelSize(str))
            throw new HtmlParseException("An invalid size attribute was encountered.");

        str = str.trim().toLowerCase();

        int index = str.lastIndexOf("px");
        str = str.substring(0, index).trim();
        // A pixel is taken as 0.75pt, then doubled into half-points: "16px" is 12pt, or 24
        // half-points.
        return 2 * (0.75 * new Double(str).doubleValue());
    }

    /**
     * Determines if a size specification is in Percentage Size format.
     * A size is in Percentage Size format if it is a string with value that conforms to the following format:
     * [&lt;white_space&gt;]&lt;size&gt;&lt;white_space&gt;%[&lt;white_space&gt;]
     * where <i>size</i> is an integer or floating point value.
     * @param str
     *      The string representation of a size specification to be evaluated.
     * @return
     *      true if the size specification is in Percentage Size format;
     *      false, otherwise.
     */
    public static boolean isPercentSize(String str) {
        // The length test uses the untrimmed string; "5%" is the shortest accepted form.
        if ((str == null) || (str.length() < 2))
            return false;

        if (!TextUtil.containsSubstring(str, "%"))
            return false;

        str = str.trim();
        // The number is the text before the first '%'; anything after it is ignored.
        str = str.substring(0, str.indexOf("%")).trim();
        if (!TextUtil.isNumber(str))
            return false;

        return true;
    }

    /**
     * Parses a percentage size specification in a string and converts it into a double representing a percent value.
     * @param str
     *      The string specifying the percentage size.
     * @return
     *      A double representing the parsed percentage value.
     * @throws HtmlParseException
     *      if the string is in an invalid size specification format.
     */
    public static double parsePercentSize(String str) throws HtmlParseException {
        if (!isPercentSize(str))
            throw new HtmlParseException("An invalid size attribute was encountered.");

        try {
            // assume: format of ddd%
            str = str.substring(0, str.indexOf("%")).trim();
            // The Double is unboxed to the double return value.
            return new Double(str);
        } catch (NumberFormatException e) {
        	DebugTrace.trace();
            throw new HtmlParseException("An invalid size attribute was encountered.");
        }
    }

    /**
     * Parses a size specification into a double representing a half-point size value.
     * @param str
     *      The string specifying the size. The format of this string is a keyword size, a point size,
     *      a pixel size, or a plain number.
     * @return
     *      the parsed size specification in half-point size format.
     * @throws HtmlParseException
     *      if the string is in an invalid size specification format.
     */
    public static double parseSize(String str) throws HtmlParseException {
        // The order of tests decides the result: "3" is read as a keyword (20 half-points) before
        // it could be read as unitless (6). Percent sizes are not accepted here and throw.
        if (isKeywordSize(str))
            return parseKeywordSize(str);
        else if (isPointSize(str))
            return parsePointSize(str);
        else if (isPixelSize(str))
            return parsePixelSize(str);
        else if (TextUtil.isNumber(str))
            return parseUnitlessSize(str);
        else
            throw new HtmlParseException("An invalid size attribute was encountered.");
    }
}
