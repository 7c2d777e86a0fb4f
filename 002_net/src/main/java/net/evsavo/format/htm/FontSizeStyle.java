package net.evsavo.format.htm;

/**
 * A style that sets the size of a font.
 */

class FontSizeStyle extends CssProperty {
    /**
     * Create a new font size style.
     *
     * @param sizeValue The font size as a string.
     * @throws HtmlParseException If the font size was invalid.
     */
    public FontSizeStyle(String sizeValue) throws HtmlParseException {
        super("font-size", sizeValue);
        // The size is parsed at construction, so an unsupported size fails here. For example,
        // "12pt" gives 24 half points.
        fontSize = SizeParser.parseSize(sizeValue);
    }

    /**
     * Get the font size in 1/2 points.
     *
     * @return The font size in 1/2 points.
     */
    public int getFontSize() {
        return fontSize;
    }

    private int fontSize;
}
