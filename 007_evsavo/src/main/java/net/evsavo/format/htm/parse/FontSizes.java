/*
 * Converts font size strings from HTML into numbers. Sizes 1 to 7 come from a fixed table, while
 * pt, px and bare numeric values are turned into points and doubled. Each isXxx check decides
 * whether a string has a given form, and the matching parseXxx repeats that check and throws
 * HtmlParseException with one shared message when it fails. parseSize tries the forms in a fixed
 * order; percent values are parsed only by their own method and are not scaled.
 */
package net.evsavo.format.htm.parse;

import java.util.Hashtable;

import net.evsavo.env.Checks;
import net.evsavo.util.StringUtil;

class FontSizes {

    public static final String
            INVALID_SIZE_MESSAGE="An invalid size attribute was encountered.";

    /**
     * Keys are the trimmed digits 1 to 7. The values are returned as they are, without the
     * doubling used for other units.
     */
    private static final Hashtable<String, Integer> LEGACY_SIZES;

    static {
        LEGACY_SIZES=new Hashtable<String, Integer>();

        LEGACY_SIZES.put("1", Integer.valueOf(12));
        LEGACY_SIZES.put("2", Integer.valueOf(16));
        LEGACY_SIZES.put("3", Integer.valueOf(20));
        LEGACY_SIZES.put("4", Integer.valueOf(24));
        LEGACY_SIZES.put("5", Integer.valueOf(28));
        LEGACY_SIZES.put("6", Integer.valueOf(32));
        LEGACY_SIZES.put("7", Integer.valueOf(36));
    }

    /**
     * Null, empty or blank input gives false. Only the exact keys match, so "03" or "+3" is
     * rejected.
     */
    public static boolean isLegacySize(String size) {
        if (size == null || size.trim().length() < 1) return false;
        return LEGACY_SIZES.containsKey(size.trim());
    }

    public static int parseLegacySize(String size) throws HtmlParseException {
        if (!isLegacySize(size)) throw new HtmlParseException(INVALID_SIZE_MESSAGE);
        return LEGACY_SIZES.get(size.trim().toLowerCase()).intValue();
    }

    /**
     * Needs at least three characters after trimming, e.g. "1pt". The unit is found with
     * lastIndexOf, and the text before it must pass StringUtil.isNumeric.
     */
    public static boolean isPointSize(String strPtSize) {
        if (strPtSize == null || strPtSize.trim().length() < 3) return false;
        strPtSize=strPtSize.trim().toLowerCase();
        int indUnit=strPtSize.lastIndexOf("pt");
        if (indUnit == -1) return false;
        String numPart=strPtSize.substring(0, indUnit).trim();
        if (!StringUtil.isNumeric(numPart)) return false;
        return true;
    }

    public static double parsePointSize(String strPts) throws HtmlParseException {
        if (!isPointSize(strPts)) throw new HtmlParseException(INVALID_SIZE_MESSAGE);
        strPts=strPts.trim().toLowerCase();
        int indUnit=strPts.lastIndexOf("pt");
        String numPart=strPts.substring(0, indUnit).trim();
        // Example: " 12pt " is cut to "12", so the result is 24.0.
        double szPts=(new Double(numPart)).doubleValue();
        return szPts * 2d;
    }

    public static double parseRawPoints(String strPts) throws HtmlParseException {
        if (!StringUtil.isNumeric(strPts))
            throw new HtmlParseException(INVALID_SIZE_MESSAGE);
        double szPts=(new Double(strPts)).intValue();
        return szPts * 2d;
    }

    public static boolean isPixelSize(String strPxSize) {
        if (strPxSize == null || strPxSize.trim().length() < 3) return false;
        strPxSize=strPxSize.trim().toLowerCase();
        int indUnit=strPxSize.lastIndexOf("px");
        if (indUnit == -1) return false;
        String numPart=strPxSize.substring(0, indUnit).trim();
        if (!StringUtil.isNumeric(numPart)) return false;
        return true;
    }

    public static double parsePixelSize(String strPx) throws HtmlParseException {
        if (!isPixelSize(strPx)) throw new HtmlParseException(INVALID_SIZE_MESSAGE);
        strPx=strPx.trim().toLowerCase();
        int indUnit=strPx.lastIndexOf("px");
        String numPart=strPx.substring(0, indUnit).trim();
        double szPx=(new Double(numPart)).doubleValue();
        // Pixels become points at 0.75 each: "16px" gives 12 points, returned as 24.0.
        double szPts=(szPx * 0.75d);
        return szPts * 2d;
    }

    /**
     * The length test runs before trimming. The number part is everything before the first %.
     */
    public static boolean isPercentSize(String value) {
        if (value == null || value.length() < 2) return false;
        if (!StringUtil.containsText(value, "%")) return false;
        value=value.trim();
        String numPart=value.substring(0, value.indexOf("%")).trim();
        return StringUtil.isNumeric(numPart);
    }

    public static double parsePercentSize(String strPercent) throws HtmlParseException {
        if (!isPercentSize(strPercent)) throw new HtmlParseException(INVALID_SIZE_MESSAGE);

        // Unlike the other units, the value is not doubled: "150%" gives 150.0.
        String numPart=strPercent.substring(0, strPercent.indexOf("%")).trim();
        try {
            return (new Double(numPart)).doubleValue();
        } catch (NumberFormatException ex) {
            // On a bad number Checks.trap runs, and control then falls through to the same
            // exception as a failed check.
            Checks.trap();
        }

        throw new HtmlParseException(INVALID_SIZE_MESSAGE);
    }

    /**
     * The legacy table is tried before plain numbers, so "5" gives 28, not the 10 it would give as
     * raw points. Percent strings are not accepted here.
     */
    public static double parseSize(String value) throws HtmlParseException {
        if (isLegacySize(value))
            return parseLegacySize(value);
        else if (isPointSize(value))
            return parsePointSize(value);
        else if (isPixelSize(value))
            return parsePixelSize(value);
        else if (StringUtil.isNumeric(value))
            return parseRawPoints(value);
        else
            throw new HtmlParseException(INVALID_SIZE_MESSAGE);
    }
}
