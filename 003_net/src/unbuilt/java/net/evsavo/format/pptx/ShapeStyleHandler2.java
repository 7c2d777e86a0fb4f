package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * handles the shape style element as found in slide layouts and slide masters
 */
class ShapeStyleHandler2 extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      parser.pushPos(PptxParser.srgbColorProps3);
      // Attached under bgElem and kept as titleElem, so children parsed under srgbColorProps3 land
      // in it.
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      parser.bgElem.addChild(element); // will attach data while parsing
      parser.titleElem = element;
    }
}
