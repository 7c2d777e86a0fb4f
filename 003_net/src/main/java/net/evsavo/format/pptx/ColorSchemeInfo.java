package net.evsavo.format.pptx;

import net.evsavo.document.RgbColor;
import net.evsavo.util.xml.XmlElement2;

/**
 * Holds an XmlElement, its RGB color value and an index.
 */
public class ColorSchemeInfo {
    /**
     * All fields are public and stay unset until a caller assigns them.
     */
    public XmlElement2 element;
    public RgbColor color;
    public int colorIndex;
}
