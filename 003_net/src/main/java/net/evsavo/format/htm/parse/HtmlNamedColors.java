package net.evsavo.format.htm.parse;

import java.util.Hashtable;

import net.evsavo.env.ColorDecoder;
import net.evsavo.util.TextUtil;

/**
 * Maps the sixteen basic HTML colour names to hex strings in a static table filled once at class
 * load, and turns a name into a ColorDecoder through TextUtil.parseHexColor.
 */
abstract class HtmlNamedColors {

    private static final Hashtable colors = new Hashtable();

    static {
        colors.put("black", "#000000");
        colors.put("silver", "#C0C0C0");
        colors.put("gray", "#808080");
        colors.put("white", "#FFFFFF");
        colors.put("maroon", "#800000");
        colors.put("red", "#FF0000");
        colors.put("purple", "#800080");
        colors.put("fuchsia", "#FF00FF");
        colors.put("green", "#008000");
        colors.put("lime", "#00FF00");
        colors.put("olive", "#808000");
        colors.put("yellow", "#FFFF00");
        colors.put("navy", "#000080");
        colors.put("blue", "#0000FF");
        colors.put("teal", "#008080");
        colors.put("aqua", "#00FFFF");
    }

    /**
     * Exact, case-sensitive key lookup; parseNamedColor and isNamedColor trim and lower-case the
     * name before calling it.
     */
    public static boolean hasColor(String name) {
        return colors.containsKey(name);
    }

    /**
     * Returns null for a name that is not in the table.
     */
    public static String getHexValue(String name) {
        return (String) colors.get(name);
    }

    public static ColorDecoder parseNamedColor(String namedColor)
            throws HtmlParseException {
        // Example: " Navy " becomes "navy", which maps to "#000080". The argument must not be
        // null, since trim is called on it.
        String lowerName = namedColor.trim().toLowerCase();

        if (hasColor(lowerName))
            return TextUtil.parseHexColor(getHexValue(lowerName));
        else
            throw new HtmlParseException("An undefined color was requested. "
                    + lowerName + ".");
    }

    public static boolean isNamedColor(String namedColor) {
        // Null, empty or all-blank input is never a named colour.
        if ((namedColor == null) || (namedColor.trim().length() < 1))
            return false;
        String lowerName = namedColor.trim().toLowerCase();
        return (hasColor(lowerName));
    }
}
