package net.evsavo.format.htm.parse;

import java.util.Hashtable;

import net.evsavo.env.Checks;
import net.evsavo.util.StringUtil;

/**
 * <p/>
 * Used for parsing sizes given by the font size HTML attribute
 * or the font size CSS style attribute.
 * It parses out the sizes from sizes that are given in the following forms:
 * <p/>
 * <OL>1) As a "named" size (as in fontsize="5" or fontsize="2")
 * <OL>2) As a point size (as in fontsize="24pt" or fontsize="12pt")
 * <OL>3) As a plain number (as in fontsize="24", where it defaults to points)
 * <OL>4) As a pixel size (as in fontsize="24px" or fontsize="12px")
 * <OL>5) As a percentage size (as in fontsize="24%")
 */
class HtmlSizeParser
    {
    /**
     * This stores the conversions for named font sizes.
     */
    private static final Hashtable namedSizes = new Hashtable();

    /**
     * The keys are the HTML font size names 1 through 7, and the values are half-points, so "1" is
     * 6pt and "7" is 18pt. Lookups are exact after trim, so "+1" is not a named size.
     */
    static
    {
    namedSizes.put("1", new Integer(12));
    namedSizes.put("2", new Integer(16));
    namedSizes.put("3", new Integer(20));
    namedSizes.put("4", new Integer(24));
    namedSizes.put("5", new Integer(28));
    namedSizes.put("6", new Integer(32));
    namedSizes.put("7", new Integer(36));
    }

    /**
     * Tells if this is a "named" size, as in &lt;font size="5"&gt;.
     *
     * @param s The String to check for a named size.
     * @return True if and only if the String is a named size.
     *         If the String is null, false is returned.
     */
    public static boolean isNamedSize(String s)
        {
        if (s == null || s.trim().length() < 1)
            return false;
        return namedSizes.containsKey(s.trim());
        }

    /**
     * Parses a named size from the String.
     *
     * @param s The String to pull the named size from.
     * @return The half-points of the size represented by the String.
     * @throws HtmlParseException If the String is not a named size.
     */
    public static int parseNamedSize(String s)
            throws HtmlParseException
        {
        if (!isNamedSize(s))
            throw new HtmlParseException("An invalid size attribute was encountered.");
        return ((Integer) namedSizes.get(s.trim().toLowerCase())).intValue();
        }

    /**
     * Tells if the given String is a point size, as opposed to one of the
     * other sizes.
     *
     * @param s The String to check.
     * @return True if and only if the String is in point size form.
     *         If the String is null, false is returned.
     */
    public static boolean isPtSize(String s)
        {
        // Anything shorter than 3 characters cannot hold a digit plus "pt".
        if (s == null || s.trim().length() < 3)
            return false;
        String test = s.trim().toLowerCase();
        // Only the text before the last "pt" must be numeric. It is trimmed, so "12 pt" also
        // passes.
        int lastIndex = test.lastIndexOf("pt");
        if (lastIndex == -1)
            return false;
        String sub = test.substring(0, lastIndex).trim();
        if (!StringUtil.isNumeric(sub))
            return false;
        return true;
        }

    /**
     * Parses a point size from the String.
     *
     * @param s The String to pull the point size from.
     * @return The half-points of the point size represented by the String.
     * @throws HtmlParseException If the String is not a point size.
     */
    public static double parsePtSize(String s)
            throws HtmlParseException
        {
        if (!isPtSize(s))
            throw new HtmlParseException("An invalid size attribute was encountered.");
        String test = s.trim().toLowerCase();
        String sub = test.substring(0, test.lastIndexOf("pt")).trim();
        // The result is in half-points, so "12pt" gives 24.
        return new Double(sub).doubleValue() * 2;
        }

    /**
     * Parses a plain size from the String.
     *
     * @param s The String to pull the size from.
     * @return The half-points of the size represented by the String.
     * @throws HtmlParseException If the String is not a plain size.
     */
    public static double parsePlainSize(String s)
            throws HtmlParseException
        {
        if (!StringUtil.isNumeric(s))
            throw new HtmlParseException("An invalid size attribute was encountered.");
        // The number is truncated to whole points before doubling, so "12.7" gives 24.0, not 25.4.
        return (new Double(s).intValue()) * 2.0;
        }

    /**
     * Tells if the String given is in pixel size form.
     *
     * @param s The String to check.
     * @return True if and only if the String is in pixel size form.
     *         If the String is null, false is returned.
     */
    public static boolean isPxSize(String s)
        {
        if (s == null || s.trim().length() < 3)
            return false;
        String test = s.trim().toLowerCase();
        int lastIndex = test.lastIndexOf("px");
        if (lastIndex == -1)
            return false;
        String sub = test.substring(0, lastIndex).trim();
        if (!StringUtil.isNumeric(sub))
            return false;
        return true;
        }

    /**
     * Parses a pixel size from the String.
     *
     * @param s The String to pull the pixel size from.
     * @return The half-points of the pixel size represented by the String.
     * @throws HtmlParseException If the String is not a pixel size.
     */
    public static double parsePxSize(String s)
            throws HtmlParseException
        {
        if (!isPxSize(s))
            throw new HtmlParseException("An invalid size attribute was encountered.");
        String test = s.trim().toLowerCase();
        String sub = test.substring(0, test.lastIndexOf("px")).trim();
        // Pixels are taken at 96 per inch against 72 points per inch. So "16px" is 12pt, returned
        // as 24 half-points.
        return (2.0 * (new Double(sub) * (72.0 / 96.0)));
        }

    /**
     * Tells if the String given is in percentage size form.
     *
     * @param s The String to check.
     * @return True if and only if the String is in percetange size form.
     *         If the String is null, false is returned.
     */
    public static boolean isPercentSize(String s)
        {
        if (s == null || s.length() < 2)
            return false;
        if(!StringUtil.containsText(s, "%"))
            return false;
        String test = s.trim();
        // Only the text before the first '%' is checked, so "50%" passes.
        String sub = test.substring(0, test.indexOf("%")).trim();
        if (!StringUtil.isNumeric(sub))
            return false;
        return true;
        }

    /**
     * Parses a percentage size from the String.
     *
     * @param s The String to pull the percentage size from.
     * @return The percentage size represented by the String.
     * @throws HtmlParseException If the String is not a percentage size.
     */
    public static double parsePercentSize(String s)
            throws HtmlParseException
        {
        if (!isPercentSize(s))
            throw new HtmlParseException("An invalid size attribute was encountered.");
        String test = s;
        String sub = test.substring(0, test.indexOf("%")).trim();

        try
            {
            // The result is the bare percentage, not half-points like the other parse methods.
            return new Double(sub).doubleValue();
            }
        catch (NumberFormatException e)
            {
            Checks.trap();
            throw new HtmlParseException("An invalid size attribute was encountered.");
            }
        }

    /**
     * Parses a size from the String.  The given String can be of
     * an arbitrary form (as verifiable by the methods in this
     * class.  It will intelligently sort out the form of the size
     * and parse out its actual size that it represents in half-points.
     *
     * @param s The String to pull the size from.
     * @return The number of half-points represented by the size in the String.
     * @throws HtmlParseException If the String does not represent a size in
     *                            one of the recognized forms.
     */
    public static double parseSize(String s)
            throws HtmlParseException
        {
        // Named sizes are tested first, so "3" means size 3 (20 half-points), not 3 points. Only
        // other numbers reach parsePlainSize, for example "12" gives 24.
        if (isNamedSize(s))
            return parseNamedSize(s);
        if (isPtSize(s))
            return parsePtSize(s);
        if (isPxSize(s))
            return parsePxSize(s);
        // Percentages are not handled here and end in the exception below.
        if (StringUtil.isNumeric(s))
            return parsePlainSize(s);
        throw new HtmlParseException("An invalid size attribute was encountered.");
        }
    }
