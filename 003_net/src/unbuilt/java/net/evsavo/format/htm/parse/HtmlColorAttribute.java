/*
 * Parses a color attribute value into a Color2, accepting only hex and named colours; rgb forms
 * are not tried here.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.Color2;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.TextUtil;

/**
 * Represents a "color" HTML attribute
 */
class HtmlColorAttribute extends HtmlTagAttribute {
    private Color2 color;

    public HtmlColorAttribute(String value, HtmlTag tag) {
        super("color", value, tag);

        try {
            if (TextUtil.isHexColor(value))
                color = TextUtil.parseHexColor(value);
            else if (HtmlNamedColors.isNamedColor(value))
                color = HtmlNamedColors.parseNamedColor(value);
        } catch (HtmlParseException e) {
            // color is left null on a parse error or on an unrecognised value.
            DebugTrace.trace();
        }
    }

    public Color2 getColor() {
        return color;
    }
}
