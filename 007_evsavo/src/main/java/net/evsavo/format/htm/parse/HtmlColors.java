/*
 * Maps the sixteen basic HTML color names to hex strings and turns a name into a java.awt.Color.
 * The static block fills the table once, when the class loads. Lookups use exact keys, so
 * toAwtColor and isColorName trim and lowercase their input first, while isKnownColor and
 * getColorHex expect a key that is already normalized. toAwtColor throws HtmlParseException for a
 * name not in the table, and isColorName returns false for null or blank input.
 */
package net.evsavo.format.htm.parse;

import java.awt.Color;
import java.util.Hashtable;

import net.evsavo.util.StringUtil;

abstract class HtmlColors {

    /**
     * Raw Hashtable from a lowercase color name to a hex string with a leading '#'; it is written
     * only by the static block.
     */
    private static final Hashtable colorTable = new Hashtable();
    private static final String UNDEFINED_COLOR_MESSAGE = "An undefined color was requested.";
    private static final String EMPTY_COLOR_MESSAGE = "A null or empty color name was encountered.";

    public static final String BLACK = "black";
    public static final String SILVER = "silver";
    public static final String GRAY = "gray";
    public static final String WHITE = "white";
    public static final String MAROON = "maroon";
    public static final String RED = "red";
    public static final String PURPLE = "purple";
    public static final String FUCHSIA = "fuchsia";
    public static final String GREEN = "green";
    public static final String LIME = "lime";
    public static final String OLIVE = "olive";
    public static final String YELLOW = "yellow";
    public static final String NAVY = "navy";
    public static final String BLUE = "blue";
    public static final String TEAL = "teal";
    public static final String AQUA = "aqua";

    static {
        colorTable.put(BLACK, "#000000");
        colorTable.put(SILVER, "#C0C0C0");
        colorTable.put(GRAY, "#808080");
        colorTable.put(WHITE, "#FFFFFF");
        colorTable.put(MAROON, "#800000");
        colorTable.put(RED, "#FF0000");
        colorTable.put(PURPLE, "#800080");
        colorTable.put(FUCHSIA, "#FF00FF");
        colorTable.put(GREEN, "#008000");
        colorTable.put(LIME, "#00FF00");
        colorTable.put(OLIVE, "#808000");
        colorTable.put(YELLOW, "#FFFF00");
        colorTable.put(NAVY, "#000080");
        colorTable.put(BLUE, "#0000FF");
        colorTable.put(TEAL, "#008080");
        colorTable.put(AQUA, "#00FFFF");
    }

    /**
     * The check is case-sensitive, so "Red" is not known; callers with raw input should use
     * isColorName.
     */
    public static boolean isKnownColor(String color) {
        return colorTable.containsKey(color);
    }

    public static String getColorHex(String color) {
        return (String) colorTable.get(color);
    }

    /**
     * The argument must not be null, because trim is called on it directly. Example: " Navy "
     * becomes "navy", which looks up "#000080" and is handed to StringUtil.parseHexColor.
     */
    public static Color toAwtColor(String color) throws HtmlParseException {
        color = color.trim().toLowerCase();

        if (!isKnownColor(color))
            throw new HtmlParseException(UNDEFINED_COLOR_MESSAGE + " " + color + ".");

        return StringUtil.parseHexColor(getColorHex(color));
    }

    /**
     * Returns false for null or blank input instead of throwing, so a raw attribute value can be
     * tested before toAwtColor is called.
     */
    public static boolean isColorName(String color) {
        if ((color == null) || (color.trim().length() < 1))
            return false;
        return isKnownColor(color.trim().toLowerCase());
    }

}
