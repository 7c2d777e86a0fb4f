/*
 * Opening h6 tag with toggle id 6; its style applies the shared toggle and an 11-pixel font size.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.UnitConverter;

class Heading6Tag extends ToggleOpenTag {
    public Heading6Tag(String tagAttrs) {
        super("h6", tagAttrs);
    }

    public static void applyStyle(ElementChar theChar) {
        ToggleOpenTag.applyToggle(theChar);
        // The normal and complex-script font sizes both get the half-point value converted from 11
        // pixels.
        int fs = UnitConverter.pixelsToHalfPoints(11);
        theChar.setFontSize(Integer.valueOf(fs));
        theChar.setFontSizeComplex(Integer.valueOf(fs));
    }

    @Override
    public int getToggleId() { return 6; }
}
