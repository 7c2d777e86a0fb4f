/*
 * Opening h5 tag with toggle id 5; its style applies the shared toggle and a 13-pixel font size.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.UnitConverter;

class Heading5Tag extends ToggleOpenTag {
    public Heading5Tag(String tagAttrs) {
        super("h5", tagAttrs);
    }

    public static void applyStyle(ElementChar theChar) {
        ToggleOpenTag.applyToggle(theChar);
        // The normal and complex-script font sizes both get the half-point value converted from 13
        // pixels.
        int fs = UnitConverter.pixelsToHalfPoints(13);
        theChar.setFontSize(Integer.valueOf(fs));
        theChar.setFontSizeComplex(Integer.valueOf(fs));
    }

    @Override
    public int getToggleId() { return 5; }
}
