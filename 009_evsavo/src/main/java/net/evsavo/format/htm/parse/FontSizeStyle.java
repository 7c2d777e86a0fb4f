/*
 * Parses a font-size value into a double via SizeParser, falling back to size index 3 when the
 * text cannot be parsed.
 */
package net.evsavo.format.htm.parse;

class FontSizeStyle extends CssProperty {
    private double fontSize;

    public FontSizeStyle(String fontSize) {
        super(CssProperties.FONT_SIZE);

        String size;

        // A null value becomes "3", which still goes through parseSize rather than
        // parseFontSizeIndex.
        if (fontSize == null) {
            size = "3";
        }
        else {
            size = fontSize.trim().toLowerCase();
        }

        try {
            this.fontSize = SizeParser.parseSize(size);
        }
        catch (HtmlParseException he) {
            try {
                // Fallback for unparseable input; if even index "3" fails, a RuntimeException ends
                // construction.
                this.fontSize = SizeParser.parseFontSizeIndex("3");
            }
            catch (HtmlParseException ex) {
                throw new RuntimeException("Internal error setting default font size in HtmlParser.");
            }
        }
    }

    public double getFontSize() {
        return this.fontSize;
    }
}
