package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * handles the geometry element that may be found in a cxnsp element.
 */
class GeometryHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      parser.pushPos(PptxParser.srgbColorProps3);
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      // Attached under bgElem and kept as titleElem for children parsed under srgbColorProps3.
      parser.bgElem.addChild(element); // will attach data while parsing
      parser.titleElem = element;
    }

}
