/*
 * Parses a border attribute into a width stored as ten times the value returned by
 * FontSizes.parsePixelSize. A bare number gets "px" appended. Any other form that is not a pixel
 * size is cut to StringUtil.leadingIntegerPart and then given "px". Blank input, a null leading
 * part, or a parse failure each give a width of 0.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.util.StringUtil;

class BorderAttribute extends Attribute {
    private int width;

    public BorderAttribute(String value, HtmlTag2 tag) {
        super("border", value, tag);

        if ((value == null) || (value.trim().length() == 0)) {
            width = 0;
            return;
        }
        value = value.trim();

        if (StringUtil.isNumeric(value))
            value += "px";

        if (!FontSizes.isPixelSize(value)) {
            value = StringUtil.leadingIntegerPart(value);
            if (value == null) {
                width = 0;
                return;
            }
            value += "px";
        }

        try {
            width = (int) (10.0 * FontSizes.parsePixelSize(value));
        } catch (HtmlParseException ex) {
            width = 0;
        }
    }

    public int getWidth() {
        return width;
    }
}
