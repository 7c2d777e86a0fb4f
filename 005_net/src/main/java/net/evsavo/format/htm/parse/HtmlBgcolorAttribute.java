/*
 * Decodes an HTML bgcolor attribute value into a ColorDecoder, testing hex, then a named color,
 * then rgb, and exposes the result through HasColor. The raw string and the owning tag go to
 * HtmlTagAttribute.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.Checks;
import net.evsavo.env.ColorDecoder;
import net.evsavo.util.TextUtil;

class HtmlBgcolorAttribute extends HtmlTagAttribute implements HasColor {
    /**
     * Null when the value matches no form or the chosen parser throws.
     */
    private ColorDecoder color;

    public HtmlBgcolorAttribute(String colorString, HtmlTag tag) {
        super("bgcolor", colorString, tag);

        try {
            if (TextUtil.isHexColor(colorString)) {
                color = TextUtil.parseHexColor(colorString);
            } else if (NamedColors.isColorName(colorString)) {
                color = NamedColors.parseNamedColor(colorString);
            } else if (TextUtil.isRgbColor(colorString)) {
                color = TextUtil.parseRgbColor(colorString);
            }
        }
        catch (HtmlParseException ex) {
			Checks.check();
        }
    }

    @Override
    public ColorDecoder getColor() {
        return color;
    }
}
