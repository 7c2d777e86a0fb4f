package net.evsavo.env.iText;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

/**
 * Font that can report whether its base font is font specific.
 *
 */
public class SpecificFont extends Font {

    /**
     * Create a new object of this type.
     * @param bf the BaseFont this Font is based on
     * @param size the size of this Font
     * @param style the style of this Font
     */
    public SpecificFont(BaseFont bf, float size, int style) {
        super(bf, size, style);

    }

    /**
     * Copy constructor.
     * @param font the font that has to be copied
     */
    public SpecificFont(Font font) {
        super(font);
    }

    /**
     * True if there is a base font and it is font specific.
     */
    public boolean isFontSpecific2() {
        // Tests for a base font first, so a font built without one reports false instead of
        // throwing.
        return (getBaseFont() != null && getBaseFont().isFontSpecific());
    }
}
