/*
 * Turns a border attribute value into a width in twips at ten per pixel, falling back to zero on
 * empty or unreadable input.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.util.TextUtil;

/**
 * Represents a "border" HTML attribute
 */
class HtmlBorderAttribute extends HtmlTagAttribute {
    private int widthTwips;

    public HtmlBorderAttribute(String value, HtmlTag tag) {
        super("border", value, tag);
        if (value == null || value.trim().length() <= 0) {
            widthTwips = 0;
            return;
        }
        value = value.trim();
        // A bare number is read as pixels.
        if (TextUtil.isNumber(value))
            value += "px";
        if (!SizeParser.isPixelSize(value)) {
            // Any other value is cut down to what leadingIntegerPart returns, which is then read
            // as pixels; a null result gives zero.
            value = TextUtil.leadingIntegerPart(value);
            if (value == null) {
                widthTwips = 0;
                return;
            }
            value += "px";
        }

        try {
            double pixelWidth = SizeParser.parsePixelSize(value);
            // The fraction is truncated, so 2.5 pixels gives 25 and 2.55 pixels also gives 25.
            widthTwips = (int) (10.0 * pixelWidth);
        } catch (HtmlParseException e) {
            widthTwips = 0;
        }
    }

    public int getWidthTwips() {
        return widthTwips;
    }
}
