/*
 * Builds a color property from a CSS value with the same three checks as background-color: hex,
 * then ColorTable name, then rgb(...).
 */
package net.evsavo.format.htm.parse;

import java.awt.Color;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtils2;

class ColorStyle2 extends CssProperty {
    private Color color;

    public ColorStyle2(String value) {
        super(CssProperties.COLOR);

        // No matching form, or an HtmlParseException, leaves color null, so callers of getColor
        // must handle null.
        try {
            if (StringUtils2.isHexColor(value)) {
                this.color = StringUtils2.parseHexColor(value);
            }
            else if (ColorTable.isColorName(value)) {
                this.color = ColorTable.toColor(value);
            }
            else if (StringUtils2.isRgbFunction(value)) {
                this.color = StringUtils2.parseRgbColor(value);
            }
        }
        catch (HtmlParseException ex) {
            Diagnostics.throwIfDebug();
        }
    }

    public Color getColor() {
        return this.color;
    }

}
