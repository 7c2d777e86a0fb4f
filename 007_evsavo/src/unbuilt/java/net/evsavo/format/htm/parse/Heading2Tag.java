/*
 * Opening h2 tag with toggle id 2; its style applies the shared toggle and a 24-pixel font size.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.UnitConverter;

class Heading2Tag extends ToggleOpenTag {
    public Heading2Tag(String tagAttrs) {
        super("h2", tagAttrs);
    }

    public static void applyStyle(ElementChar theChar) {
        ToggleOpenTag.applyToggle(theChar);
        // The normal and complex-script font sizes both get the half-point value converted from 24
        // pixels.
        int fs = UnitConverter.pixelsToHalfPoints(24);
        theChar.setFontSize(Integer.valueOf(fs));
        theChar.setFontSizeComplex(Integer.valueOf(fs));
    }

    @Override
    public int getToggleId() { return 2; }
}
