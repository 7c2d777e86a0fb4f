/*
 * Builds a background-color property from a CSS value and exposes the result through HasColor. It
 * tries three forms in order: a hex colour, a name known to ColorTable, then an rgb(...) function.
 */
package net.evsavo.format.htm.parse;

import java.awt.Color;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtils2;

class BackgroundColorStyle extends CssProperty implements HasColor {
    private Color color;

    public BackgroundColorStyle(String value) {
        super(CssProperties.BACKGROUND_COLOR);

        // If the value fits none of the three forms, or parsing throws HtmlParseException, color
        // stays null and getColor returns null.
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

    @Override
    public Color getColor() {
        return this.color;
    }
}
