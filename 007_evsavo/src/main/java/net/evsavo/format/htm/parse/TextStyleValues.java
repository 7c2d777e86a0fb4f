package net.evsavo.format.htm.parse;

/**
 * dictionary of text-style css property values
 */
abstract class TextStyleValues {

  /**
   * Plain lowercase CSS keyword values, compared as written.
   */
  public static final String UNDERLINE = "underline";
  public static final String ITALIC = "italic";
}
