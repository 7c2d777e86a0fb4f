/*
 * Holds six heading style names and an array of them whose index 0 is an empty string, so heading
 * level n sits at index n; for example, level 2 gives Heading2.
 */
package net.evsavo.format.htm.parse;

/**
 * contains names of all heading styles.
 */
abstract class HeadingStyleNames {

  public static final String HEADING1 = "Heading1";
  public static final String HEADING2 = "Heading2";
  public static final String HEADING3 = "Heading3";
  public static final String HEADING4 = "Heading4";
  public static final String HEADING5 = "Heading5";
  public static final String HEADING6 = "Heading6";

  /**
   * Heading names array.
   */
  public static final String HEADING_NAMES[] = new String[]{"",
      HEADING1,
      HEADING2,
      HEADING3,
      HEADING4,
      HEADING5,
      HEADING6};
}
