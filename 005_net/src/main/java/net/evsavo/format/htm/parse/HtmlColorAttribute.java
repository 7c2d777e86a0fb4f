/*
 * Decodes an HTML color attribute value and accepts only hex and named colors. Unlike the bgcolor
 * and CSS variants, it never tries an rgb form.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.Checks;
import net.evsavo.env.ColorDecoder;
import net.evsavo.util.TextUtil;

class HtmlColorAttribute extends HtmlTagAttribute {
    /**
     * Null when neither form matches or the chosen parser throws.
     */
    private ColorDecoder color;

    public HtmlColorAttribute(String colorString, HtmlTag tag) {
        super("color", colorString, tag);

        try {
            if (TextUtil.isHexColor(colorString)) {
                color = TextUtil.parseHexColor(colorString);
            } else if (NamedColors.isColorName(colorString)) {
                color = NamedColors.parseNamedColor(colorString);
            }
        }
        catch (HtmlParseException ex) {
			Checks.check();
        }
    }

    public ColorDecoder getColor() {
        return color;
    }
}
