package net.evsavo.format.htm.parse;

import net.evsavo.env.Checks;
import net.evsavo.env.ColorDecoder;
import net.evsavo.util.StringUtil;

class BackgroundColorCssAttribute extends StyleAttribute implements HasColor {
    private ColorDecoder color;

    public BackgroundColorCssAttribute(String colorString) {
        super("background-color");

        // Formats are tried in order: hex, named, rgb. If none matches or parsing throws, color
        // stays null.
        try {
            if (StringUtil.isHexColor(colorString)) {
                color = StringUtil.parseHexColor(colorString);
            } else if (NamedColors.isColorName(colorString)) {
                color = NamedColors.parseNamedColor(colorString);
            } else if (StringUtil.isRgbColor(colorString)) {
                color = StringUtil.parseRgbColor(colorString);
            }
        }
        catch (HtmlParseException ex) {
			Checks.check();
        }
    }

    /**
     * Null when the string was not a recognized color.
     */
    @Override
    public ColorDecoder getColor() {
        return color;
    }
}
