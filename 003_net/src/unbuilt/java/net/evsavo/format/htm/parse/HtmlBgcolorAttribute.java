/*
 * Parses a bgcolor attribute value into a Color2 exposed through ColorValue, testing the hex,
 * named and rgb forms in that order.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.Color2;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.TextUtil;

/**
 * Class for handling the bgcolor attribute and its possible values.
 */
class HtmlBgcolorAttribute extends HtmlTagAttribute implements ColorValue {
    private Color2 color;

    public HtmlBgcolorAttribute(String value, HtmlTag parentTag) {
        super("bgcolor", value, parentTag);
        try {
            if (TextUtil.isHexColor(value))
                color = TextUtil.parseHexColor(value);
            else if (HtmlNamedColors.isNamedColor(value))
                color = HtmlNamedColors.parseNamedColor(value);
            else if (TextUtil.isRgbColor(value))
                color = TextUtil.parseRgbColor(value);
        } catch (HtmlParseException e) {
            // On a parse error color stays null, the same result as a value that matches none of
            // the three forms.
            DebugTrace.trace();
        }
    }

    @Override
    public Color2 getColor() {
        return color;
    }
}
