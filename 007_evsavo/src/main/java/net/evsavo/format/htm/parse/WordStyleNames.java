/*
 * Holds the Normal style name and six heading style names, plus an array of the heading names.
 */
package net.evsavo.format.htm.parse;

/**
 * Contains names of styles.
 */
abstract class WordStyleNames {

  public static final String NORMAL = "Normal";
  public static final String HEADING_1 = "heading 1";
  public static final String HEADING_2 = "heading 2";
  public static final String HEADING_3 = "heading 3";
  public static final String HEADING_4 = "heading 4";
  public static final String HEADING_5 = "heading 5";
  public static final String HEADING_6 = "heading 6";

  /**
   * Index 0 is empty, so heading level n is index n: level 3 gives heading 3.
   */
  public static final String HEADING_STYLE_NAMES[] = new String[]{"",
      HEADING_1,
      HEADING_2,
      HEADING_3,
      HEADING_4,
      HEADING_5,
      HEADING_6};
}
