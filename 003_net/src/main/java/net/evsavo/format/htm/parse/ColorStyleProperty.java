/*
 * Holds the colour parsed from a 'color' style value, trying hex first, then a named colour, then
 * rgb, so a value that passes an earlier test is never tried against a later one.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.ColorDecoder;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.TextUtil;

/**
 * Represents a 'color' style property.
 */
class ColorStyleProperty extends StyleAttribute {
    private ColorDecoder color;

    public ColorStyleProperty(String value) {
        super("color");
        try {
            if (TextUtil.isHexColor(value))
                color = TextUtil.parseHexColor(value);
            else if (HtmlNamedColors.isNamedColor(value))
                color = HtmlNamedColors.parseNamedColor(value);
            else if (TextUtil.isRgbColor(value))
                color = TextUtil.parseRgbColor(value);
        } catch (HtmlParseException e) {
            DebugTrace.trace();
        }
    }

    /**
     * Null when no test matched or when parsing failed.
     */
    public ColorDecoder getColor() {
        return color;
    }
}
