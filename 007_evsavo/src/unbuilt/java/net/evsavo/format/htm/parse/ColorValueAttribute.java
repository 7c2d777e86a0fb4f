/*
 * Reads a color value either as hex, through StringUtil, or as one of the HtmlColors names. Any
 * other input leaves the color null.
 */
package net.evsavo.format.htm.parse;

import java.awt.Color;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtil;

class ColorValueAttribute extends Attribute {
    private Color color;

    public ColorValueAttribute(String value, HtmlTag2 tag) {
        super("color", value, tag);

        try {
            if (StringUtil.isHexColor(value))
                color = StringUtil.parseHexColor(value);
            else if (HtmlColors.isColorName(value))
                color = HtmlColors.toAwtColor(value);
        } catch (HtmlParseException ex) {
            // An HtmlParseException also leaves the color null, after Diagnostics.trap.
            Diagnostics.trap();
        }
    }

    public Color getColor() {
        return color;
    }
}
