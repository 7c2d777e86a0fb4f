/*
 * Opening h4 tag with toggle id 4; its style applies the shared toggle and a 16-pixel font size.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.UnitConverter;

class Heading4Tag extends ToggleOpenTag {
    public Heading4Tag(String tagAttrs) {
        super("h4", tagAttrs);
    }

    public static void applyStyle(ElementChar theChar) {
        ToggleOpenTag.applyToggle(theChar);
        // The normal and complex-script font sizes both get the half-point value converted from 16
        // pixels.
        int fs = UnitConverter.pixelsToHalfPoints(16);
        theChar.setFontSize(Integer.valueOf(fs));
        theChar.setFontSizeComplex(Integer.valueOf(fs));
    }

    @Override
    public int getToggleId() { return 4; }
}
