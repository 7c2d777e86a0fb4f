/*
 * Holds the CSS property names that the style classes pass to the CssProperty constructor; being
 * abstract, it cannot be instantiated.
 */
package net.evsavo.format.htm.parse;

abstract class CssProperties {
    public static final String BACKGROUND_COLOR = "background-color";
    public static final String COLOR = "color";
    public static final String FONT_FAMILY = "font-family";
    public static final String FONT_SIZE = "font-size";
    public static final String WIDTH = "width";
}
