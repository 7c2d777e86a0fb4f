/*
 * Turns a bgcolor value into a Color by trying hex form, then a named color, then an rgb function;
 * the color stays null when none of them match.
 */
package net.evsavo.format.htm.parse;

import java.awt.Color;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtils2;

/**
 * An HTML attribute representing bgcolor
 * 
 */
class BgColorAttribute extends HtmlAttribute implements HasColor
{
    private Color color = null;

    public BgColorAttribute(String name, HtmlElement2 parent)
    {
        super("bgcolor", name, parent);
        try {
            if (StringUtils2.isHexColor(name)) {
                color = StringUtils2.parseHexColor(name);
            } else if (ColorTable.isColorName(name)) {
                color = ColorTable.toColor(name);
            } else if (StringUtils2.isRgbFunction(name)) {
                color = StringUtils2.parseRgbColor(name);
            }
        } catch (HtmlParseException e) {
            // A parse failure is reported to Diagnostics and leaves color null, so construction
            // still succeeds.
            Diagnostics.trap();
        }
    }

    @Override
    public Color getColor()
    {
        return color;
    }

}
