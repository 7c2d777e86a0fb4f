/*
 * Lists the heading names Heading1 to Heading6 for lookup by heading level.
 */
package net.evsavo.format.htm.parse;

abstract class HeadingStyleNames {
    public static final String HEADING1 = "Heading1";
    public static final String HEADING2 = "Heading2";
    public static final String HEADING3 = "Heading3";
    public static final String HEADING4 = "Heading4";
    public static final String HEADING5 = "Heading5";
    public static final String HEADING6 = "Heading6";

    /**
     * Slot 0 holds an empty string so the index equals the heading level, e.g. HEADING_NAMES[3] is
     * "Heading3".
     */
    public static final String[] HEADING_NAMES = new String[]{"", HEADING1, HEADING2, HEADING3, HEADING4,
                                                                            HEADING5, HEADING6};
}
