/*
 * Keeps eight built-in colorStyle XML strings keyed 1 to 8 and parses one into a ColorStyle on
 * request. Requested ids wrap around every eight, and the XML string is parsed again on each call
 * to getColorStyle.
 */
package net.evsavo.format.chartml;

import java.util.HashMap;

public class FallbackColorStyles {

    public static final int DEFAULT_FALLBACK_COLORSTYLE_ID = 2;

    /**
     * Filled once by the static block below with keys 1 to 8; no shown code changes it afterward.
     */
    private static HashMap<Integer, String> embeddedStyles = new HashMap<>();

    static {
        // A single dark scheme color cycled through seven tint variations.
        String style1 = "<cs:colorStyle id=\"1\" meth=\"cycle\"><a:schemeClr val=\"dk1\"/><cs:variation><a:tint val=\"88500\"/></cs:variation><cs:variation><a:tint val=\"55000\"/></cs:variation><cs:variation><a:tint val=\"75000\"/></cs:variation><cs:variation><a:tint val=\"92500\"/></cs:variation><cs:variation><a:tint val=\"30000\"/></cs:variation><cs:variation><a:tint val=\"60000\"/></cs:variation><cs:variation><a:tint val=\"80000\"/></cs:variation></cs:colorStyle>";
        embeddedStyles.put(1, style1);

        //default to the default Office colors using two
        String style2 = "<cs:colorStyle id=\"-2\" meth=\"cycle\"><a:schemeClr val=\"accent1\"/><a:schemeClr val=\"accent2\"/><a:schemeClr val=\"accent3\"/><a:schemeClr val=\"accent4\"/><a:schemeClr val=\"accent5\"/><a:schemeClr val=\"accent6\"/><cs:variation><a:shade val=\"59000\"/></cs:variation><cs:variation/><cs:variation><a:lumMod val=\"80000\"/><a:lumOff val=\"20000\"/></cs:variation><cs:variation><a:lumMod val=\"80000\"/></cs:variation><cs:variation><a:lumMod val=\"60000\"/><a:lumOff val=\"40000\"/></cs:variation><cs:variation><a:lumMod val=\"50000\"/></cs:variation><cs:variation><a:lumMod val=\"70000\"/><a:lumOff val=\"30000\"/></cs:variation><cs:variation><a:lumMod val=\"70000\"/></cs:variation><cs:variation><a:lumMod val=\"50000\"/><a:lumOff val=\"50000\"/></cs:variation></cs:colorStyle>";
        embeddedStyles.put(2, style2);

        // Styles 3 to 8 each hold one accent color with the withinLinear method, so their
        // per-point colors come from ColorStyle's linear tint and shade arithmetic rather than
        // from variation lists.
        String style3 = "<cs:colorStyle id=\"3\" meth=\"withinLinear\"><a:schemeClr val=\"accent1\"/></cs:colorStyle>";
        embeddedStyles.put(3, style3);

        String style4 = "<cs:colorStyle id=\"4\" meth=\"withinLinear\"><a:schemeClr val=\"accent2\"/></cs:colorStyle>";
        embeddedStyles.put(4, style4);

        String style5 = "<cs:colorStyle id=\"5\" meth=\"withinLinear\"><a:schemeClr val=\"accent3\"/></cs:colorStyle>";
        embeddedStyles.put(5, style5);

        String style6 = "<cs:colorStyle id=\"6\" meth=\"withinLinear\"><a:schemeClr val=\"accent4\"/></cs:colorStyle>";
        embeddedStyles.put(6, style6);

        String style7 = "<cs:colorStyle id=\"7\" meth=\"withinLinear\"><a:schemeClr val=\"accent5\"/></cs:colorStyle>";
        embeddedStyles.put(7, style7);

        String style8 = "<cs:colorStyle id=\"8\" meth=\"withinLinear\"><a:schemeClr val=\"accent6\"/></cs:colorStyle>";
        embeddedStyles.put(8, style8);

    }

    public static ColorStyle getColorStyle(int fallBackStyleId) {
        // Wraps the id into keys 1 to 8: id 10 gives 9 % 8 = 1 and key 2, and id 8 gives key 8.
        // Ids of zero or below leave a negative remainder, such as 0 giving key 0, so the lookup
        // finds nothing and null is returned.
        int colorStyleId = ((fallBackStyleId - 1) % 8);
        String styleStr = embeddedStyles.get(colorStyleId + 1);
        if (styleStr == null) {
            return null;
        }
        return ColorStyle.createFromXml(styleStr, ColorStyle.class);
    }

}
