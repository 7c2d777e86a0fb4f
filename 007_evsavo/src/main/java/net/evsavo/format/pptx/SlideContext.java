package net.evsavo.format.pptx;

import net.evsavo.document.RgbColor;
import net.evsavo.util.xml.XmlElement2;

/**
 * The background reference of the slide being parsed: the node that collects its color and the
 * color itself.
 */
class SlideContext {
    XmlElement2 node;
    RgbColor color;
}
