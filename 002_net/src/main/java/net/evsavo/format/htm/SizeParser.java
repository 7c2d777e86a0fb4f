package net.evsavo.format.htm;

import java.util.Hashtable;
import net.evsavo.util.TextUtils;

/**
 * Parse values into font sizes.
 */

class SizeParser {
    /**
     * Get the size in 1/2 points represented by a size string.
     *
     * @param size The size string.
     * @return The size in 1/2 points.
     * @throws HtmlParseException Thrown if the size was not a known value.
     */
    public static int lookupSize(String size) throws HtmlParseException {
        // Only the exact keys "1" to "7" match; a string with surrounding spaces is unknown.
        if (!isKnownSize(size))
            throw new HtmlParseException("An invalid size attribute was encountered.");
        return ((Integer) sizes.get(size)).intValue();
    }

    /**
     * Get a value indicating if the given size string represents a known size.
     *
     * @param size The size string.
     * @return true if the size is a known size, false otherwise.
     */
    public static boolean isKnownSize(String size) {
        // Blank strings are rejected first, and null never reaches Hashtable.containsKey, which
        // would throw.
        if (size == null || size.trim().length() < 1)
            return false;

        return sizes.containsKey(size);
    }

    /**
     * Get the size in 1/2 points represented by a size string.
     *
     * @param size The size string.
     * @return The size in 1/2 points.
     * @throws HtmlParseException Thrown if the size was not a known value.
     */
    public static int parsePointSize(String size) throws HtmlParseException {
        if (!isPointSize(size))
            throw new HtmlParseException("An invalid size attribute was encountered.");

        // Cuts at the last "pt", so "12pt" becomes "12" and yields 24 half points.
        String sizeStr = size.substring(0, size.lastIndexOf("pt"));
        // A number too large for int throws NumberFormatException here rather than
        // HtmlParseException.
        return new Integer(sizeStr).intValue() * 2;
    }

    /**
     * Get the size in 1/2 points represented by a size string.
     *
     * @param size The size string.
     * @return The size in 1/2 points.
     * @throws HtmlParseException Thrown if the size was not a known value.
     */
    public static int parseDigitsSize(String size) throws HtmlParseException {
        if (!TextUtils.isNumeric(size))
            throw new HtmlParseException("An invalid size attribute was encountered.");

        // Bare digits count as points. Through parseSize, "8" gives 16 half points, the same as
        // size "2".
        return new Integer(size).intValue() * 2;
    }

    /**
     * Get a value indicating if the given size string represents a point size.
     *
     * @param size The size string.
     * @return true if the size is a point size, false otherwise.
     */
    public static boolean isPointSize(String size) {
        // Fewer than three characters cannot hold a digit plus "pt".
        if (size == null || size.trim().length() < 3)
            return false;

        int ptIndex = size.lastIndexOf("pt");
        if (ptIndex == -1)
            return false;

        // Only the part before the last "pt" is checked; characters after it are not examined.
        if (!TextUtils.isNumeric(size.substring(0, ptIndex)))
            return false;

        return true;
    }

    /**
     * Get the size in 1/2 points represented by a size string.
     *
     * @param text The string describing the size.
     * @return The size in 1/2 points.
     * @throws HtmlParseException Thrown if the size was invalid.
     */
    public static int parseSize(String text) throws HtmlParseException {
        // The order matters: the table is tried before plain digits, so "3" means 20 half points,
        // not 6.
        if (isKnownSize(text))
            return lookupSize(text);

        if (isPointSize(text))
            return parsePointSize(text);

        if (TextUtils.isNumeric(text))
            return parseDigitsSize(text);

        throw new HtmlParseException("An invalid size attribute was encountered.");
    }

    /**
     * String keys map to Integer half points. The static block fills the table and it is only read
     * afterwards.
     */
    private static final Hashtable sizes = new Hashtable();

    static {
        sizes.put("1", new Integer(12)); //1 = 6 points = 12 1/2 points
        sizes.put("2", new Integer(16)); //2 = 8 points = 16 1/2 points
        sizes.put("3", new Integer(20)); //3 = 10 points = 20 1/2 points
        sizes.put("4", new Integer(24)); //4 = 12 points = 24 1/2 points
        sizes.put("5", new Integer(28)); //5 = 14 points = 28 1/2 points
        sizes.put("6", new Integer(32)); //6 = 16 points = 32 1/2 points
        sizes.put("7", new Integer(36)); //7 = 18 points = 36 1/2 points
    }
}
