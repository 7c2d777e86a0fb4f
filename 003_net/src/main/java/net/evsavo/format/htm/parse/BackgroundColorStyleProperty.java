/*
 * Holds the colour parsed from a 'background-color' style value and offers it through HasColor.
 * The value is tried as hex, then as a named colour, then as rgb, and the first test that accepts
 * it decides how it is parsed.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.ColorDecoder;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.TextUtil;

/**
 * Represents a 'background-color' style attribute.
 */
class BackgroundColorStyleProperty extends StyleAttribute implements HasColor {

    private ColorDecoder color;

    public BackgroundColorStyleProperty(String value) {
        super("background-color");
        try {
            if (TextUtil.isHexColor(value))
                color = TextUtil.parseHexColor(value);
            else if (HtmlNamedColors.isNamedColor(value))
                color = HtmlNamedColors.parseNamedColor(value);
            else if (TextUtil.isRgbColor(value))
                color = TextUtil.parseRgbColor(value);
        } catch (HtmlParseException e) {
            // A parse failure leaves color null, as does a value that none of the three tests
            // accepts.
            DebugTrace.trace();
        }
    }

    @Override
    public ColorDecoder getColor() {
        return color;
    }
}
