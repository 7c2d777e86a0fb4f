package net.evsavo.format.htm.parse;

import java.util.Hashtable;

import net.evsavo.env.ColorDecoder;
import net.evsavo.util.TextUtil;

/**
 * a class for handling the named HTML colors like green.
 */
abstract class NamedColors {
    /**
     * Maps the sixteen lower-case HTML color names to "#RRGGBB" hex strings; filled once in the
     * static block and not changed afterwards.
     */
    private final static Hashtable colorTable;

    static {
        colorTable = new Hashtable();
        colorTable.put("black", "#000000");
        colorTable.put("silver", "#C0C0C0");
        colorTable.put("gray", "#808080");
        colorTable.put("white", "#FFFFFF");
        colorTable.put("maroon", "#800000");
        colorTable.put("red", "#FF0000");
        colorTable.put("purple", "#800080");
        colorTable.put("fuchsia", "#FF00FF");
        colorTable.put("green", "#008000");
        colorTable.put("lime", "#00FF00");
        colorTable.put("olive", "#808000");
        colorTable.put("yellow", "#FFFF00");
        colorTable.put("navy", "#000080");
        colorTable.put("blue", "#0000FF");
        colorTable.put("teal", "#008080");
        colorTable.put("aqua", "#00FFFF");
    }

    public static boolean hasName(String name) {
        return colorTable.containsKey(name);
    }

    public static String getHex(String name) {
        return (String) colorTable.get(name);
    }

    /**
     * Throws HtmlParseException when the name is not in the table, so callers check isColorName
     * first.
     */
    public static ColorDecoder parseNamedColor(String str) throws HtmlParseException {
        if (!hasName(str.trim().toLowerCase()))
            throw new HtmlParseException("An undefined color was requested. " + str + ".");

        return TextUtil.parseHexColor(getHex(str.trim().toLowerCase()));
    }

    /**
     * checks if the string is a valid color name
     *
     * @param str a color name like yellow
     * @return true if this is the name of a known color
     */
    public static boolean isColorName(String str) {
        // Null, empty or blank input is rejected; otherwise the lookup ignores case and
        // surrounding spaces, so " Red " matches.
        if (str == null || str.trim().length() < 1)
            return false;
        else
            return NamedColors.hasName(str.trim().toLowerCase());
    }
}
