package net.evsavo.format.pptx;

import net.evsavo.document.RgbColor;
import net.evsavo.util.xml.XmlElement2;

/**
 * Holds both a color and the XmlElement it came from.
 */
public class ColorHolder {
    /**
     * All three fields start unset: color and node are null and index is zero.
     */
    public RgbColor color;
    public int index;
    public XmlElement2 node;
}
