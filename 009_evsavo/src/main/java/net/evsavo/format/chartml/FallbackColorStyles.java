/*
 * Keeps eight built-in colorStyle XML strings keyed 1 to 8 and parses the one matching a requested
 * id into a ColorStyle. Key 1 cycles tints of dk1, key 2 cycles the six accent colors through a
 * list of variations, and keys 3 to 8 each apply withinLinear to one accent color.
 */
package net.evsavo.format.chartml;

import java.util.HashMap;

/**
 * Fallback color styles.
 */
public class FallbackColorStyles {

    /**
     * Id of the six-accent cycle style stored under key 2.
     */
    public static final int DEFAULT_FALLBACK_COLORSTYLE_ID = 2;

    /**
     * Filled once by the static block and only read afterwards.
     */
    private static HashMap<Integer, String> embeddedStyles = new HashMap<Integer, String>();

    static
    {
        embeddedStyles.put(1, "<cs:colorStyle id=\"1\" meth=\"cycle\"><a:schemeClr val=\"dk1\"/><cs:variation><a:tint val=\"88500\"/></cs:variation><cs:variation><a:tint val=\"55000\"/></cs:variation><cs:variation><a:tint val=\"75000\"/></cs:variation><cs:variation><a:tint val=\"92500\"/></cs:variation><cs:variation><a:tint val=\"30000\"/></cs:variation><cs:variation><a:tint val=\"60000\"/></cs:variation><cs:variation><a:tint val=\"80000\"/></cs:variation></cs:colorStyle>");
        embeddedStyles.put(2, "<cs:colorStyle id=\"-2\" meth=\"cycle\"><a:schemeClr val=\"accent1\"/><a:schemeClr val=\"accent2\"/><a:schemeClr val=\"accent3\"/><a:schemeClr val=\"accent4\"/><a:schemeClr val=\"accent5\"/><a:schemeClr val=\"accent6\"/><cs:variation><a:shade val=\"59000\"/></cs:variation><cs:variation/><cs:variation><a:lumMod val=\"80000\"/><a:lumOff val=\"20000\"/></cs:variation><cs:variation><a:lumMod val=\"80000\"/></cs:variation><cs:variation><a:lumMod val=\"60000\"/><a:lumOff val=\"40000\"/></cs:variation><cs:variation><a:lumMod val=\"50000\"/></cs:variation><cs:variation><a:lumMod val=\"70000\"/><a:lumOff val=\"30000\"/></cs:variation><cs:variation><a:lumMod val=\"70000\"/></cs:variation><cs:variation><a:lumMod val=\"50000\"/><a:lumOff val=\"50000\"/></cs:variation></cs:colorStyle>");
        embeddedStyles.put(3, "<cs:colorStyle id=\"3\" meth=\"withinLinear\"><a:schemeClr val=\"accent1\"/></cs:colorStyle>");
        embeddedStyles.put(4, "<cs:colorStyle id=\"4\" meth=\"withinLinear\"><a:schemeClr val=\"accent2\"/></cs:colorStyle>");
        embeddedStyles.put(5, "<cs:colorStyle id=\"5\" meth=\"withinLinear\"><a:schemeClr val=\"accent3\"/></cs:colorStyle>");
        embeddedStyles.put(6, "<cs:colorStyle id=\"6\" meth=\"withinLinear\"><a:schemeClr val=\"accent4\"/></cs:colorStyle>");
        embeddedStyles.put(7, "<cs:colorStyle id=\"7\" meth=\"withinLinear\"><a:schemeClr val=\"accent5\"/></cs:colorStyle>");
        embeddedStyles.put(8, "<cs:colorStyle id=\"8\" meth=\"withinLinear\"><a:schemeClr val=\"accent6\"/></cs:colorStyle>");
    }

    /**
     * Get the color style matching the index.
     *
     * @param index Color style id
     * @return      ColorStyle
     */
    public static ColorStyle getColorStyle(int index) {
        // For positive ids the mod gives us values between 0 & 7
        index = (index-1) % 8;
        // Ids above zero wrap into 1 to 8: id 9 gives (9-1)%8 = 0 and key 1, id 16 gives key 8.
        // Java's remainder keeps the sign, so ids of 0 and below give keys from -6 to 1; id 0
        // gives -1 and key 0, hence null, while id -7 gives 0 and key 1.
        String colorStyle = embeddedStyles.get(index+1);
        if(colorStyle == null) {
            return null;
        }

        // The XML is parsed on each call; nothing is cached here.
        return ColorStyle.createFromXml(colorStyle,ColorStyle.class);
    }
}
