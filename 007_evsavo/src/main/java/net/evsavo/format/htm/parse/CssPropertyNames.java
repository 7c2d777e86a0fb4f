/*
 * Holds the CSS property names that the parser's property classes pass to their superclass as
 * their name; it has only constants.
 */
package net.evsavo.format.htm.parse;

/**
 * Contains names of CSS properties
 */
abstract class CssPropertyNames {

  public static final String BACKGROUND_COLOR = "background-color";
  public static final String COLOR = "color";
  public static final String FONT_FAMILY = "font-family";
  public static final String FONT_SIZE = "font-size";
  public static final String WIDTH = "width";
  public static final String TEXT_DECORATION = "text-decoration";
}
